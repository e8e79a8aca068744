/*
 * Bundles a Google sign-in result with the session that followed: the client and service ids, the
 * id token, the global and service session ids and the full C1ConnectorSessionResponse. All values
 * are fixed in the constructor and read only through getters; toString prints through
 * ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorGoogleSignInResponse {
    private String googleClientId;
    private String serviceId;
    private String idToken;
    private String globalSessionId;
    private String serviceSessionId;
    /**
     * Kept alongside the separate session id strings; nothing here checks that they match.
     */
    private C1ConnectorSessionResponse sessionResponse;

    public C1ConnectorGoogleSignInResponse(String googleClientId, String serviceId, String idToken, String globalSessionId, String serviceSessionId, C1ConnectorSessionResponse sessionResponse) {
        this.googleClientId = googleClientId;
        this.serviceId = serviceId;
        this.idToken = idToken;
        this.globalSessionId = globalSessionId;
        this.serviceSessionId = serviceSessionId;
        this.sessionResponse = sessionResponse;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getServiceSessionId() {
        return serviceSessionId;
    }

    public C1ConnectorSessionResponse getSessionResponse() {
        return sessionResponse;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
