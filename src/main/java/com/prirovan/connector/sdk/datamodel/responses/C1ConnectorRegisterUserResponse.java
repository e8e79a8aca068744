/*
 * Wraps the registered user as a C1ConnectorSessionResponse.User, which stays null unless filled
 * reflectively.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorRegisterUserResponse {
    private C1ConnectorSessionResponse.User user;

    public C1ConnectorSessionResponse.User getUser() {
        return user;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
