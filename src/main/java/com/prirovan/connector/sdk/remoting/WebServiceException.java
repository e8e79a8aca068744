/*
 * status holds the rejected HTTP code; the message is the response's error body text, or null when
 * there was none.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * A call that the server answered with an HTTP status the call does not accept.
 */
public class WebServiceException extends Exception {
    public final int status;

    public WebServiceException(int status, String message) {
        super(message);
        this.status = status;
    }
}
