package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A Helper that collects the results of assigning purchases and invokes the user callback once all calls are done.
 */
public class AssignedPurchasesCallbackHelper {
    /**
     * Counts API calls, not distinct purchases; the callback fires once successes, failures and
     * cancels together reach this number.
     */
    private final int unassignedPurchases; //!< The total number unassigned purchases.
    private final WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback; //!< The callback to be be invoked.
    private final List<String> succeededPurchaseIds; //!< A list to store succeeded purchases.
    private final List<Exception> exceptions; //!< A list to store exceptions.
    /**
     * Only written inside synchronized methods; not read elsewhere.
     */
    private int canceledCalls; //!< The number of canceled API calls.

    /**
     * Construct the helper.
     *
     * @param unassignedPurchases number of unassigned purchases
     * @param callback            {@link WebServiceCallback} for User
     */
    protected AssignedPurchasesCallbackHelper(int unassignedPurchases,
                                              WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback) {
        this.unassignedPurchases = unassignedPurchases;
        this.callback = callback;

        succeededPurchaseIds = new ArrayList<>();
        exceptions = new ArrayList<>();
    }


    // -----------------------------------------------------------------------------------------
    // region private Methods.
    // -----------------------------------------------------------------------------------------


    /**
     * Create the {@link C1ConnectorAssignPurchasesResponse} object
     *
     * @return The constructed {@link C1ConnectorAssignPurchasesResponse} object.
     */
    private C1ConnectorAssignPurchasesResponse createAssignPurchasesResponse() {
        // Purchase IDs appear in the order their successes were reported.
        C1ConnectorAssignPurchasesResponse response = new C1ConnectorAssignPurchasesResponse(
                this.succeededPurchaseIds.toArray(new String[]{})
        );
        return response;
    }

    /**
     * Check the state of the this helper and invoke the callback when necessary.
     */
    private synchronized void invokeUserCallback() {
        // The order of checks decides the outcome: all succeeded gives onSuccess, all canceled
        // gives onCancel, any other mix gives onFailure. For example, with 3 calls, 2 successes
        // and 1 cancel give onFailure carrying the 2 IDs. With a count of 0, the first report
        // already takes the success branch.
        if (succeededPurchaseIds.size() >= unassignedPurchases) {
            callback.onSuccess(ApiResponseStatus.OK, createAssignPurchasesResponse());
        } else if (canceledCalls >= unassignedPurchases) {
            callback.onCancel();
        } else if (succeededPurchaseIds.size() + exceptions.size() + canceledCalls >= unassignedPurchases) {
            // The failure carries the partial response with the IDs that did succeed, plus every
            // collected exception.
            callback.onFailure(new C1ConnectorAssignPurchasesException(createAssignPurchasesResponse(), exceptions));
        }
    }

    // endregion

    // -----------------------------------------------------------------------------------------
    // region protected Methods.
    // -----------------------------------------------------------------------------------------

    /**
     * After canceling API call, increment the canceledCalls and check the state of the this helper when necessary and
     * invoke the callback.
     */
    protected synchronized void addOnCancel() {
        // Cancels count toward completion just like failures, so a canceled call never leaves the
        // helper waiting.
        canceledCalls++;
        invokeUserCallback();
    }

    /**
     * After failing API call, add the exception and check the state of the this helper when necessary and invoke the
     * callback.
     *
     * @param e exception of the failed assign API call.
     */
    protected synchronized void addOnFailure(Exception e) {
        exceptions.add(e);
        invokeUserCallback();
    }

    /**
     * After successful API call, add the succeededPurchaseId and check the state of the this helper when necessary and
     * invoke the callback.
     *
     * @param response response of the assign API call.
     */
    protected synchronized void addOnSuccess(C1ConnectorPurchaseResponse response) {
        // Synchronized, as are the other add methods, so the callback runs under this object's
        // lock.
        succeededPurchaseIds.add(response.getPurchase_id());
        invokeUserCallback();
    }

    // endregion
}
