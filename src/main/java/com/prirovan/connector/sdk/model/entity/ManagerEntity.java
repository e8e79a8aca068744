/*
 * Adds no behaviour to Entity; it only nests the UserState constants.
 */
package com.prirovan.connector.sdk.model.entity;

/**
 * A record managed for the user (entitlements, offers).
 */
public class ManagerEntity<T extends Enum<T>> extends Entity<T> {

    /**
     * States an account can be set to.
     */
    public enum UserState {
        ACTIVATE,
        DEACTIVATE,
        LOCK,
        UNLOCK
    }
}
