/*
 * Holds the new login alias, set once in the constructor; toString prints it through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class ChangeLoginAliasParameterInfo {
    private String alias;

    public ChangeLoginAliasParameterInfo(String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
