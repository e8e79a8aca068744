/*
 * When CommonAsyncTask drives these calls, they arrive on the main thread, and data is null for
 * TOLERATED.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * Receives the outcome of one SDK call: exactly one of the three methods is called.
 */
public interface WebServiceCallback<T> {
    void onSuccess(ApiResponseStatus status, T data);

    void onFailure(Exception e);

    void onCancel();
}
