/*
 * Holds the new login name, set once in the constructor, with no getter; toString prints it
 * through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class ChangeLoginParameterInfo {
    private String login_name;

    public ChangeLoginParameterInfo(String login_name) {
        this.login_name = login_name;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
