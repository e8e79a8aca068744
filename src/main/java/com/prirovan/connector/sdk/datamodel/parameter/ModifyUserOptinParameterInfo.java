/*
 * Pairs an opt-in type string with a boolean value, both fixed in the constructor.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class ModifyUserOptinParameterInfo {
    private String type;
    private boolean value;

    public ModifyUserOptinParameterInfo(String type, boolean value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
