/*
 * Wraps one Play Billing client for subscription purchases. It connects lazily, reports connection
 * results to the init listener and purchase results to the events listener. The client field is
 * shared by every method: it is null until initBillingClient runs and is cleared on disconnect or
 * service loss. Each operation first checks isBillingReady and answers with a disconnected result,
 * an empty result or a failure callback when that check fails. A purchase starts in makePurchase,
 * which queries SKU details and launches the flow, and ends in onPurchasesUpdated, which the
 * client calls because this helper is registered as its listener.
 */
package com.prirovan.connector.sdk.controller;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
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
class BillingClientHelper implements PurchasesUpdatedListener {

    /**
     * Helper interface to notify when purchase assignment is over.
     */
    interface BillingEventsListener {
        /**
         * Receives the first purchase in state 1 from an update, after makePurchase has launched
         * the flow.
         */
        void onPurchaseSuccess(Purchase purchase);

        /**
         * closeDueToCancel is true only when the billing update itself failed or carried no
         * purchase list. Errors raised by this helper before or during launch pass false.
         */
        void onPurchaseFailure(int billingResponseCode, String message, boolean closeDueToCancel);

        void onBillingConnected();
    }

    /**
     * Listener to receive the acknowledged purchases.
     */
    interface AcknowledgePurchaseListener {
        void onAcknowledge(BillingResult result, Purchase purchase);
    }

    private final Context context; //!< Context - needed to build the BillingClient
    private final PurchasePreferences preferences; //!< Persisted purchases.
    private final InitInAppPurchasesListener initListener; //!< Listener to initialization callback
    private final BillingEventsListener billingEventsListener; //!< Listener to purchases
    /**
     * Replaced with a new client each time initBillingClient runs while it is null, so a lost
     * connection is never reused.
     */
    private BillingClient billingClient;
    private final BillingClientStateListener billingClientListener = new BillingClientStateListener() {

        /**
         * Notified when the connection to the billing service is lost.
         */
        @Override
        public void onBillingServiceDisconnected() {
            C1Logger.verbose("InAppBilling disconnected");
            // Ends and drops the lost client so that the next initBillingClient builds and
            // connects a fresh one.
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }

            if (initListener != null) {
                // Listeners of the InitInAppPurchasesListener3 type get a separate disconnect
                // callback. Older listeners see the loss as a plain failure.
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
        public void onBillingSetupFinished(BillingResult result) {
            int code = result.getResponseCode();
            C1Logger.info("Connected BillingClient (Response Code " + code + ")");
            // On success the init listener is told first, then the events listener. The events
            // listener is called without a null check, so the constructor must receive a non-null
            // one.
            if (code == BillingClient.BillingResponseCode.OK) {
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
     * Used in place of a real service reply when no ready client exists, so callers always get a
     * result code rather than a null result.
     */
    private BillingResult getDisconnectedResult() {
        BillingResult.Builder builder = BillingResult.newBuilder();
        // -1: service disconnected
        builder.setResponseCode(-1);

        return builder.build();
    }

    /**
     * Keys are SKUs, and a purchase with several SKUs adds one entry for each, all sharing its
     * package name and signature. A later purchase with the same SKU replaces the earlier entry.
     * For example, A with [x, y] and then B with [y] gives x from A and y from B.
     */
    @Deprecated
    private Map<String, PurchasedItem> mapPurchasesToPurchasedItems(List<Purchase> purchases) {
        Map<String, PurchasedItem> purchaseMap = new HashMap<>();

        for (Purchase purchase : purchases) {
            ArrayList<String> skuList = purchase.getSkus();
            String packageName = purchase.getPackageName();
            String signature = purchase.getSignature();
            for (String sku : skuList) {
                purchaseMap.put(sku, new PurchasedItem(sku, packageName, signature));
            }
        }
        return purchaseMap;
    }

    /**
     * On failure or when not ready, the listener gets a null purchase. On success the
     * subscriptions are queried again, and the listener is called with each returned purchase
     * whose getOrderId() equals the acknowledged one's.
     */
    void acknowledgePurchase(final Purchase purchase, final AcknowledgePurchaseListener acknowledgeListener) {
        if (!isBillingReady()) {
            acknowledgeListener.onAcknowledge(getDisconnectedResult(), null);
            return;
        }

        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();

        // The reply comes asynchronously on the client's callback, so acknowledgePurchase returns
        // before the listener runs.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                C1Logger.verbose("[acknowledgePurchase] acknowledged purchase: " + purchase.getSkus() + " success: " + (billingResult.getResponseCode() == 0) + " responseCode: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() != 0) {
                    acknowledgeListener.onAcknowledge(billingResult, null);
                } else {
                    // The listener gets the freshly queried purchase, not the one passed in. If no
                    // returned order id matches, the listener is never called. If the client
                    // became unready meanwhile, the query yields an empty list, which also
                    // produces no call.
                    querySubscriptions(new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                            for (Purchase p : purchases) {
                                if (purchase.getOrderId().equals(p.getOrderId())) {
                                    acknowledgeListener.onAcknowledge(result, p);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Does nothing when no client exists. Afterwards isBillingReady is false until
     * initBillingClient runs again.
     */
    void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * There are three cases. With no client, it creates one and starts connecting, and the outcome
     * arrives in billingClientListener. With a ready client, it tells the init listener at once.
     * With a client that exists but is not ready, nothing happens, because the setup callback
     * already pending will report.
     */
    void initBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClientFactory.createBillingClient(context, this);
            billingClient.startConnection(billingClientListener);
        } else if (billingClient.isReady()) {
            if (initListener != null) {
                initListener.onPurchaseServiceConnected();
            }
        }
    }

    /**
     * @return whether the BillingClient exists and is connected
     */
    boolean isBillingReady() {
        return (billingClient != null && billingClient.isReady());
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
            billingEventsListener.onPurchaseFailure(PurchaseController.ERROR_CODE_BILLING_SERVICE_UNAVAILABLE, "[makePurchase] BillingClient not available", false);
            return;
        }

        // Stored assignments for this product are removed before the query, so they are gone even
        // if the query or the purchase later fails.
        preferences.deletePrecedingAssignments(productId);

        SkuDetailsParams.Builder querySkuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        querySkuDetailsParamsBuilder.setSkusList(Collections.singletonList(productId));
        // Only subscription SKUs are queried, so an in-app product id returns no details and ends
        // in ERROR_CODE_NO_PRODUCTS.
        querySkuDetailsParamsBuilder.setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(querySkuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                int billingResponseCode = result.getResponseCode();
                if (billingResponseCode != BillingClient.BillingResponseCode.OK) {
                    billingEventsListener.onPurchaseFailure(PurchaseController.ERROR_CODE_QUERY_PRODUCT_FAILED, "[makePurchase] failed to query SkuDetails with BillingResponseCode: (" + billingResponseCode + ") and message: " + result.getDebugMessage(), false);
                } else if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    billingEventsListener.onPurchaseFailure(PurchaseController.ERROR_CODE_NO_PRODUCTS, "[makePurchase] failed to query: " + productId, false);
                } else {
                    C1Logger.verbose("[makePurchase] start flow for: " + productId);

                    BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
                    // Only one SKU was requested, so the first entry is the product's details. Any
                    // further entries are ignored.
                    billingFlowParamsBuilder.setSkuDetails(skuDetailsList.get(0));

                    BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

                    // Launching only opens the purchase screen. The purchase result reaches
                    // onPurchasesUpdated later, which is why a successful launch sends nothing
                    // here.
                    BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);

                    /*
                      Forward only errors. Success gets handled by PurchasesUpdatedListener
                     */
                    if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        billingEventsListener.onPurchaseFailure(PurchaseController.ERROR_CODE_BILLING_START_FAILED, "[makePurchase] failed to launch billing flow. " + responseCode.getDebugMessage(), false);
                    }
                }
            }
        });

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int resultCode = billingResult.getResponseCode();
        C1Logger.info("[onPurchasesUpdated] with code: (" + resultCode + ")");

        // Any nonzero code, including a user cancel, is passed straight through as the failure
        // code with closeDueToCancel set.
        if (resultCode != 0 || purchases == null) {
            C1Logger.verbose("[onPurchasesUpdated] Error on purchase request (" + billingResult.getResponseCode() + ")");

            billingEventsListener.onPurchaseFailure(resultCode, "[onPurchasesUpdated] failed with BillingResponseCode: (" + billingResult.getResponseCode() + ") and message: " + billingResult.getDebugMessage(), true);
        } else {
            /*
             * Process all purchases
             */
            C1Logger.info("[onPurchasesUpdated] processing: " + purchases.size() + " purchases");
            // Only the first purchase in state 1 is reported, and the return stops the loop so the
            // pending failure below is skipped. An empty list, or one where no purchase is in
            // state 1, falls through to ERROR_CODE_PURCHASE_PENDING.
            for (Purchase purchase : purchases) {
                /*
                 * Success ! Call the user callback
                 */
                if (purchase.getPurchaseState() == 1) {
                    billingEventsListener.onPurchaseSuccess(purchase);

                    return;
                }
            }
            billingEventsListener.onPurchaseFailure(PurchaseController.ERROR_CODE_PURCHASE_PENDING, "[onPurchasesUpdated] failed to obtain purchase with completed payment.", false);
        }
    }

    /**
     * When not ready, the callback fails at once on the calling thread. Otherwise it runs later
     * from the client's reply.
     */
    void queryAvailableSubscriptions(List<String> skuList, final WebServiceCallback<List<SkuDetails>> callback) {
        if (isBillingReady()) {
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            skuDetailsParamsBuilder.setSkusList(skuList);
            skuDetailsParamsBuilder.setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // A null list becomes an empty one, so a successful callback always
                        // receives a non-null list.
                        if (skuDetails == null) {
                            skuDetails = new ArrayList<>();
                        }
                        callback.onSuccess(ApiResponseStatus.OK, skuDetails);
                    } else {
                        callback.onFailure(new Exception("[queryAvailableSubscriptions] failed with code: (" + billingResult.getResponseCode() + ")"));
                    }
                }
            });
        } else {
            callback.onFailure(new Exception("Billing client unavailable"));
        }
    }

    /**
     * This query is synchronous. It returns an empty map, never null, when the client is not ready
     * or the query gives a nonzero code. Otherwise it maps the subscription purchases by SKU.
     */
    @Deprecated
    Map<String, PurchasedItem> queryPurchasedItems() {
        Map<String, PurchasedItem> purchasedItemsMap = new HashMap<>();

        if (!isBillingReady()) {
            C1Logger.verbose("In app billing client not ready");

            return purchasedItemsMap;
        }

        Purchase.PurchasesResult queryResult = billingClient.queryPurchases("subs");

        int responseCode = queryResult.getBillingResult().getResponseCode();

        if (responseCode != 0) {
            C1Logger.verbose("Error requesting purchased items (Response Code " + responseCode + ")");

            return purchasedItemsMap;
        }

        List<Purchase> purchasedItems = queryResult.getPurchasesList();

        if (purchasedItems == null) {
            purchasedItems = new LinkedList<>();
        }

        return mapPurchasesToPurchasedItems(purchasedItems);
    }

    /**
     * The flag chooses between null and an empty list when the client is not ready or the list
     * comes back null. With true, the client's list is returned as is.
     */
    @Deprecated
    List<Purchase> querySubscriptions(boolean returnNullOnError) {
        List<Purchase> purchases = null;

        if (!isBillingReady()) {
            return returnNullOnError ? null : new LinkedList<Purchase>();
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
     * When the client is not ready, the listener is called at once on the calling thread with the
     * disconnected result and an empty list, instead of through the client.
     */
    void querySubscriptions(PurchasesResponseListener listener) {
        if (!isBillingReady()) {
            List<Purchase> emptyList = new LinkedList<>();
            listener.onQueryPurchasesResponse(getDisconnectedResult(), emptyList);

            return;
        }

        billingClient.queryPurchasesAsync("subs", listener);
    }

}
