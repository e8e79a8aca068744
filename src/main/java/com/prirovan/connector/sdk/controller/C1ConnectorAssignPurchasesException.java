/*
 * Carries the partial C1ConnectorAssignPurchasesResponse alongside the list of per-purchase
 * failures; both are kept as given, without copying.
 */
package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;

import java.util.List;

/**
 * Not every purchase could be assigned: the ones that were, and why the others were not.
 */
public class C1ConnectorAssignPurchasesException extends Exception {
    private final C1ConnectorAssignPurchasesResponse partialResponse;
    private final List<Exception> exceptions;

    public C1ConnectorAssignPurchasesException(C1ConnectorAssignPurchasesResponse partialResponse, List<Exception> exceptions) {
        // The message counts the failures: three exceptions give "3 purchase assignment(s)
        // failed". A null list throws here, before anything is stored.
        super(exceptions.size() + " purchase assignment(s) failed");
        this.partialResponse = partialResponse;
        this.exceptions = exceptions;
    }

    public C1ConnectorAssignPurchasesResponse getPartialResponse() {
        return partialResponse;
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }
}
