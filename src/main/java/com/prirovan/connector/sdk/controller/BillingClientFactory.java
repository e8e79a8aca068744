package com.prirovan.connector.sdk.controller;

import android.content.Context;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.l_2;

/**
 * Factory class to build BillingClients
 */
public class BillingClientFactory {
    private BillingClientFactory() {
    }

    /**
     * BillingClientHelper passes itself as purchasesUpdatedListener, so purchase updates from the
     * built client reach its onPurchasesUpdated.
     */
    public static c_2 createBillingClient(Context context, l_2 purchasesUpdatedListener) {
        c_2.a builder = c_2.e(context);
        builder.c(purchasesUpdatedListener);
        builder.b();

        return builder.a();
    }
}
