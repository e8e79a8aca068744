/*
 * Keeps the raw JSON error body next to the status and message passed on to WebServiceException;
 * the body is stored unparsed and is not checked for null.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * A failure that the backend reported as a JSON body (e.g. {"status":"error","errors":[..]}).
 */
public class C1ConnectorWebServiceException extends WebServiceException {
    private final String json;

    public C1ConnectorWebServiceException(String json, String message, int status) {
        super(status, message);
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
