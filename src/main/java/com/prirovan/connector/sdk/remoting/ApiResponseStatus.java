/*
 * Both values mean success; telling them apart shows whether an error status was accepted.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * Status of a successful call: OK for a 2xx answer, TOLERATED for the HTTP status that the call
 * accepts as an answer (404 for the terminations: the session is already gone).
 */
public enum ApiResponseStatus {
    OK,
    TOLERATED
}
