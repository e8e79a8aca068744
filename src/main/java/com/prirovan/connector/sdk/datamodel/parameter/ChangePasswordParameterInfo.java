/*
 * Pairs the old and the new password for a password change. Both are set only in the constructor,
 * and nothing here reads them except toString.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class ChangePasswordParameterInfo {
    private String old_password;
    private String new_password;

    public ChangePasswordParameterInfo(String old_password, String new_password) {
        this.old_password = old_password;
        this.new_password = new_password;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
