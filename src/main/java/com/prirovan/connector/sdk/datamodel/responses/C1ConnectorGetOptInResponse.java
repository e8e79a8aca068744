/*
 * Reports an opt-in type with its boolean value; neither is assigned here, so they read null and
 * false unless filled reflectively.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorGetOptInResponse {
    private String type;
    private boolean value;

    public String getType() {
        return type;
    }

    public boolean isValue() {
        return value;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
