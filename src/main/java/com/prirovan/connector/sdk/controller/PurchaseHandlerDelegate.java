/*
 * Wraps a PurchaseResultHandler so results can be reported from any thread. Each call posts to the
 * main looper and returns at once. The handler then runs later on the main thread, in the order
 * the calls were made.
 */
package com.prirovan.connector.sdk.controller;

import android.os.Handler;
import android.os.Looper;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseDetailResponse;

/**
 * Hands a purchase's outcome to the app's handler on the main thread.
 */
class PurchaseHandlerDelegate {
    private final PurchaseResultHandler handler;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    PurchaseHandlerDelegate(PurchaseResultHandler handler) {
        this.handler = handler;
    }

    void onPurchaseSuccess(final C1ConnectorPurchaseDetailResponse purchaseDetail) {
        mainThread.post(() -> handler.onPurchaseSuccess(purchaseDetail));
    }

    void onPurchaseFailure(final int errorCode, final String message, final boolean closeDueToCancel) {
        mainThread.post(() -> handler.onPurchaseFailure(errorCode, message, closeDueToCancel));
    }
}
