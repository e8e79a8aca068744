/*
 * Exposes one validity flag, which reads false unless filled from outside the class.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ValidateAppleRefreshtokenResult {
    private boolean valid;

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
