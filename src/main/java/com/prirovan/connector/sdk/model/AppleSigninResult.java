/*
 * Carries the result of Sign in with Apple. All values except the names are final and set once in
 * the constructor, while the first and last name have setters; toString prints the whole object
 * through ModelPrinter.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * What Sign in with Apple handed back; first and last name may be completed by the app.
 */
public class AppleSigninResult {
    /**
     * When this is true the other values are still kept as passed; nothing here empties them.
     */
    private final boolean cancelled;
    private final String idToken;
    /**
     * Not final, unlike the other fields, so setFirstName and setLastName can replace the names;
     * an instance therefore can change after it is built.
     */
    private String firstName;
    private String lastName;
    private final String email;
    private final String refreshToken;
    private final String trackingId;

    public AppleSigninResult(boolean cancelled, String idToken, String firstName, String lastName, String email,
                             String refreshToken, String trackingId) {
        this.cancelled = cancelled;
        this.idToken = idToken;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.refreshToken = refreshToken;
        this.trackingId = trackingId;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTrackingId() {
        return trackingId;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
