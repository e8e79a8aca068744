/*
 * Callback for a purchase flow's outcome: success carries the purchase detail, and failure carries
 * an error code, a message and whether the flow ended without a purchase. PurchaseHandlerDelegate
 * calls both on the main thread.
 */
package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseDetailResponse;

/**
 * The app's handler of a purchase's outcome.
 */
public interface PurchaseResultHandler {
    void onPurchaseSuccess(C1ConnectorPurchaseDetailResponse purchaseDetail);

    /**
     * @param errorCode        a PurchaseController.ERROR_CODE_* or the billing response code
     * @param closeDueToCancel true when the billing flow ended without a purchase (e.g. the user cancelled)
     */
    void onPurchaseFailure(int errorCode, String message, boolean closeDueToCancel);
}
