/*
 * Bundles the outcome of an Apple sign-in with the session that followed it: the Apple tokens and
 * name data, the global and service session ids, a tracking id and the nested
 * C1ConnectorSessionResponse. Everything is set once through the constructor and only read through
 * getters afterwards; toString prints the whole object through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorAppleSignInResponse {
    /**
     * The constructor keeps whatever the other arguments hold regardless of this flag, so a
     * cancelled result may still carry values.
     */
    private boolean cancelled;
    private String serviceId;
    private String idToken;
    private String refreshToken;
    private String firstName;
    private String lastName;
    private String email;
    private String globalSessionId;
    private String serviceSessionId;
    private String trackingId;
    /**
     * The full session response is kept next to the separate session id strings; nothing here
     * checks that they agree.
     */
    private C1ConnectorSessionResponse sessionResponse;

    /**
     * Takes the values in field order; no argument is checked, so any may be null.
     */
    public C1ConnectorAppleSignInResponse(boolean cancelled, String serviceId, String idToken, String refreshToken, String firstName, String lastName, String email, String globalSessionId, String serviceSessionId, String trackingId, C1ConnectorSessionResponse sessionResponse) {
        this.cancelled = cancelled;
        this.serviceId = serviceId;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.globalSessionId = globalSessionId;
        this.serviceSessionId = serviceSessionId;
        this.trackingId = trackingId;
        this.sessionResponse = sessionResponse;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getServiceSessionId() {
        return serviceSessionId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public C1ConnectorSessionResponse getSessionResponse() {
        return sessionResponse;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
