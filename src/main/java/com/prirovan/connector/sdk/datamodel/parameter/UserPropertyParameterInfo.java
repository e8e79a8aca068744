/*
 * Pairs a property name with its value, both fixed in the constructor; toString prints the whole
 * object through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class UserPropertyParameterInfo {
    private String name;
    private String value;

    public UserPropertyParameterInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
