package com.prirovan.connector.sdk.controller;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.j_2;
import com.android.billingclient.api.k_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helper class to perform tasks with BillingClient
 */
class BillingClientHelper implements l_2 {

    /**
     * Helper interface to notify when purchase assignment is over.
     */
    interface BillingEventsListener {
        void onPurchaseSuccess(j_2 purchase);

        /**
         * closeDueToCancel is true only on the error path of onPurchasesUpdated. Codes from 10001
         * upward are set by this class, not by the billing result.
         */
        void onPurchaseFailure(int billingResponseCode, String message, boolean closeDueToCancel);

        void onBillingConnected();
    }

    /**
     * Listener to receive the acknowledged purchases.
     */
    interface AcknowledgePurchaseListener {
        void onAcknowledge(g_2 result, j_2 purchase);
    }

    private final Context context; //!< Context - needed to build the BillingClient
    private final PurchasePreferences preferences; //!< Persisted purchases.
    private final InitInAppPurchasesListener initListener; //!< Listener to initialization callback
    private final BillingEventsListener billingEventsListener; //!< Listener to purchases
    private c_2 billingClient;
    /**
     * On disconnect the client is dropped, so the next initBillingClient call builds a new one
     * instead of reusing it.
     */
    private final e_2 billingClientListener = new e_2() {

        /**
         * Notified when the connection to the billing service is lost.
         */
        @Override
        public void onBillingServiceDisconnected() {
            C1Logger.verbose("InAppBilling disconnected");
            // Releasing and nulling the client makes isBillingReady false until a new client
            // connects.
            if (billingClient != null) {
                billingClient.b();
                billingClient = null;
            }

            if (initListener != null) {
                // InitInAppPurchasesListener3 gets a dedicated disconnect notification; other
                // listeners see the disconnect as a failure.
                if (initListener instanceof InitInAppPurchasesListener3) {
                    ((InitInAppPurchasesListener3) initListener).onPurchaseServiceDisconnected();
                } else {
                    initListener.onFailure(new Exception("Purchase service disconnected."));
                }
            }
        }

        /**
         * Notify the listeners about the result of the billing setup.
         *
         * @param result BillingResult containing its result code
         */
        @Override
        public void onBillingSetupFinished(g_2 result) {
            int code = result.b();
            C1Logger.info("Connected BillingClient (Response Code " + code + ")");
            // Only code 0 counts as connected. billingEventsListener is notified even when
            // initListener is null, so it must be non-null.
            if (code == 0) {
                if (initListener != null) {
                    initListener.onPurchaseServiceConnected();
                }
                billingEventsListener.onBillingConnected();
            } else if (initListener != null) {
                initListener.onFailure(new Exception("Billing setup failed with code: " + code));
            }
        }
    };

    BillingClientHelper(Context context, PurchasePreferences preferences,
                        InitInAppPurchasesListener initListener,
                        BillingEventsListener billingEventsListener) {
        this.context = context;
        this.preferences = preferences;
        this.initListener = initListener;
        this.billingEventsListener = billingEventsListener;
    }

    /**
     * Lets callers receive a result in the same form as a real response when the client is missing
     * or not connected.
     */
    private g_2 getDisconnectedResult() {
        g_2.a builder = g_2.c();
        // -1: service disconnected
        builder.c(-1);

        return builder.a();
    }

    @Deprecated
    private Map<String, PurchasedItem> mapPurchasesToPurchasedItems(List<j_2> purchases) {
        Map<String, PurchasedItem> purchaseMap = new HashMap<>();

        for (j_2 purchase : purchases) {
            ArrayList<String> skuList = purchase.f();
            String orderId = purchase.b();
            String purchaseToken = purchase.e();
            for (String sku : skuList) {
                purchaseMap.put(sku, new PurchasedItem(sku, orderId, purchaseToken));
            }
        }
        return purchaseMap;
    }

    /**
     * On failure or when not ready, the listener gets a null purchase. On success the
     * subscriptions are queried again, and the listener is called with each returned purchase
     * whose a() equals the acknowledged one's.
     */
    void acknowledgePurchase(final j_2 purchase, final AcknowledgePurchaseListener acknowledgeListener) {
        if (!isBillingReady()) {
            acknowledgeListener.onAcknowledge(getDisconnectedResult(), null);
            return;
        }

        com.android.billingclient.api.a.a_2 builder = com.android.billingclient.api.a.b();
        builder.b(purchase.d());
        com.android.billingclient.api.a acknowledgePurchaseParams = builder.a();

        billingClient.a(acknowledgePurchaseParams, new b_2() {
            @Override
            public void onAcknowledgePurchaseResponse(g_2 billingResult) {
                C1Logger.verbose("[acknowledgePurchase] acknowledged purchase: " + purchase.f() + " success: " + (billingResult.b() == 0) + " responseCode: " + billingResult.b());
                if (billingResult.b() != 0) {
                    acknowledgeListener.onAcknowledge(billingResult, null);
                } else {
                    querySubscriptions(new k_2() {
                        @Override
                        public void onQueryPurchasesResponse(g_2 result, List<j_2> purchases) {
                            for (j_2 p : purchases) {
                                if (purchase.a().equals(p.a())) {
                                    acknowledgeListener.onAcknowledge(result, p);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    void disconnect() {
        if (billingClient != null) {
            billingClient.b();
            billingClient = null;
        }
    }

    /**
     * A new client is built only when none exists. An existing connected client just re-notifies
     * initListener; an existing unconnected one causes no call.
     */
    void initBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClientFactory.createBillingClient(context, this);
            // The connection result arrives in billingClientListener.
            billingClient.h(billingClientListener);
        } else if (billingClient.c()) {
            if (initListener != null) {
                initListener.onPurchaseServiceConnected();
            }
        }
    }

    /**
     * @return whether the BillingClient exists and is connected
     */
    boolean isBillingReady() {
        return (billingClient != null && billingClient.c());
    }

    /**
     * Query the SKU details of the product and launch the billing flow for it.
     *
     * @param activity  activity to launch the billing flow from
     * @param productId SKU of the subscription to purchase
     */
    void makePurchase(final Activity activity, final String productId) {
        if (!isBillingReady()) {
            C1Logger.verbose("[makePurchase] In app billing service not available");
            billingEventsListener.onPurchaseFailure(10001, "[makePurchase] BillingClient not available", false);
            return;
        }

        // Earlier assignments for productId are deleted before the query, so they are gone even if
        // the query or the flow fails.
        preferences.deletePrecedingAssignments(productId);

        o.a querySkuDetailsParamsBuilder = o.c();
        querySkuDetailsParamsBuilder.b(Collections.singletonList(productId));
        // Only subscription products are looked up.
        querySkuDetailsParamsBuilder.c("subs");

        billingClient.g(querySkuDetailsParamsBuilder.a(), new p() {
            @Override
            public void onSkuDetailsResponse(g_2 result, List<n> skuDetailsList) {
                int billingResponseCode = result.b();
                if (billingResponseCode != 0) {
                    billingEventsListener.onPurchaseFailure(10002, "[makePurchase] failed to query SkuDetails with BillingResponseCode: (" + billingResponseCode + ") and message: " + result.a(), false);
                } else if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    billingEventsListener.onPurchaseFailure(10003, "[makePurchase] failed to query: " + productId, false);
                } else {
                    C1Logger.verbose("[makePurchase] start flow for: " + productId);

                    f_2.a billingFlowParamsBuilder = f_2.a();
                    // Only the first entry is used, since the query asked for the single
                    // productId.
                    billingFlowParamsBuilder.b(skuDetailsList.get(0));

                    f_2 billingFlowParams = billingFlowParamsBuilder.a();

                    g_2 responseCode = billingClient.d(activity, billingFlowParams);

                    /*
                      Forward only errors. Success gets handled by PurchasesUpdatedListener
                     */
                    if (responseCode.b() != 0) {
                        billingEventsListener.onPurchaseFailure(10003, "[makePurchase] failed to launch billing flow. " + responseCode.a(), false);
                    }
                }
            }
        });

    }

    @Override
    public void onPurchasesUpdated(g_2 billingResult, List<j_2> purchases) {
        int resultCode = billingResult.b();
        C1Logger.info("[onPurchasesUpdated] with code: (" + resultCode + ")");

        // A null list with code 0 is handled as a failure too, with closeDueToCancel true.
        if (resultCode != 0 || purchases == null) {
            C1Logger.verbose("[onPurchasesUpdated] Error on purchase request (" + billingResult.b() + ")");

            billingEventsListener.onPurchaseFailure(resultCode, "[onPurchasesUpdated] failed with BillingResponseCode: (" + billingResult.b() + ") and message: " + billingResult.a(), true);
        } else {
            /*
             * Process all purchases
             */
            C1Logger.info("[onPurchasesUpdated] processing: " + purchases.size() + " purchases");
            for (j_2 purchase : purchases) {
                /*
                 * Success ! Call the user callback
                 */
                if (purchase.c() == 1) {
                    billingEventsListener.onPurchaseSuccess(purchase);

                    return;
                }
            }
            billingEventsListener.onPurchaseFailure(10005, "[onPurchasesUpdated] failed to obtain purchase with completed payment.", false);
        }
    }

    void queryAvailableSubscriptions(List<String> skuList, final WebServiceCallback<List<n>> callback) {
        if (isBillingReady()) {
            o.a skuDetailsParamsBuilder = o.c();
            skuDetailsParamsBuilder.b(skuList);
            skuDetailsParamsBuilder.c("subs");
            billingClient.g(skuDetailsParamsBuilder.a(), new p() {
                @Override
                public void onSkuDetailsResponse(g_2 billingResult, List<n> skuDetails) {
                    if (billingResult.b() == 0) {
                        // A null list becomes an empty one, so onSuccess never receives null.
                        if (skuDetails == null) {
                            skuDetails = new ArrayList<>();
                        }
                        callback.onSuccess(ApiResponseStatus.OK, skuDetails);
                    } else {
                        callback.onFailure(new Exception("[queryAvailableSubscriptions] failed with code: (" + billingResult.b() + ")"));
                    }
                }
            });
        } else {
            callback.onFailure(new Exception("Billing client unavailable"));
        }
    }

    /**
     * Returns an empty map, never null, when the client is not ready or the query fails.
     */
    @Deprecated
    Map<String, PurchasedItem> queryPurchasedItems() {
        Map<String, PurchasedItem> purchasedItemsMap = new HashMap<>();

        if (!isBillingReady()) {
            C1Logger.verbose("In app billing client not ready");

            return purchasedItemsMap;
        }

        Purchase.PurchasesResult queryResult = billingClient.queryPurchases("subs");

        int responseCode = queryResult.getBillingResult().b();

        if (responseCode != 0) {
            C1Logger.verbose("Error requesting purchased items (Response Code " + responseCode + ")");

            return purchasedItemsMap;
        }

        List<j_2> purchasedItems = queryResult.getPurchasesList();

        if (purchasedItems == null) {
            purchasedItems = new LinkedList<>();
        }

        return mapPurchasesToPurchasedItems(purchasedItems);
    }

    @Deprecated
    List<j_2> querySubscriptions(boolean returnNullOnError) {
        List<j_2> purchases = null;

        if (!isBillingReady()) {
            return returnNullOnError ? null : new LinkedList<j_2>();
        }

        Purchase.PurchasesResult queryResult = billingClient.queryPurchases("subs");

        if (returnNullOnError) {
            return queryResult.getPurchasesList();
        } else {
            // If we don't want nulls, substitute for an empty list
            purchases = queryResult.getPurchasesList();
            if (purchases == null) {
                purchases = new LinkedList<>();
            }
        }

        return purchases;
    }

    /**
     * When not ready, the listener is called synchronously with the -1 result and an empty list.
     */
    void querySubscriptions(k_2 listener) {
        if (!isBillingReady()) {
            List<j_2> emptyList = new LinkedList<>();
            listener.onQueryPurchasesResponse(getDisconnectedResult(), emptyList);

            return;
        }

        billingClient.f("subs", listener);
    }

}
