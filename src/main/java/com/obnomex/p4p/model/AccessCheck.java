/*
 * Result separates a check that could not be made from a denial.
 */
package com.obnomex.p4p.model;

/** The outcome of checking an account's access with the backend. */
public class AccessCheck {

    public enum Result {
        GRANTED, DENIED, FAILED_TO_CHECK
    }
}
