/*
 * Builds Play Billing clients that send purchase updates to the given listener and allow pending
 * purchases.
 */
package com.prirovan.connector.sdk.controller;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Factory class to build BillingClients
 */
public class BillingClientFactory {
    private BillingClientFactory() {
    }

    /**
     * The client comes back unconnected, so the caller must start the connection.
     * BillingClientHelper calls startConnection right after this.
     */
    public static BillingClient createBillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(purchasesUpdatedListener);
        builder.enablePendingPurchases();

        return builder.build();
    }
}
