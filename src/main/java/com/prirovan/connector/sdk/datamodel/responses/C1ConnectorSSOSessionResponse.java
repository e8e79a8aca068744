/*
 * Exposes a session id and a service name; the class assigns neither, so both read null until
 * filled from outside.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorSSOSessionResponse {
    private String session_id;
    private String service;

    public String getSession_id() {
        return session_id;
    }

    public String getService() {
        return service;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
