/*
 * Pairs a user and a session, reusing the nested User and Session types of
 * C1ConnectorSessionResponse; both stay null unless filled reflectively.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorOAuthLoginResponse {
    private C1ConnectorSessionResponse.User user;
    private C1ConnectorSessionResponse.Session session;

    public C1ConnectorSessionResponse.User getUser() {
        return user;
    }

    public C1ConnectorSessionResponse.Session getSession() {
        return session;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
