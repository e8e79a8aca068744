package com.prirovan.connector.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseItem;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Controller to handle in-app purchases and their registration.
 */
public class PurchaseController {
    /**
     * TAG to be used for all derived log messages.
     */
    public static final String TAG = "PurchaseController";

    /**
     * Error code constants
     */
    public static final int ERROR_CODE_BILLING_SERVICE_UNAVAILABLE = 10001;
    /**
     * These values are part of the public API. The acknowledge path reports
     * ERROR_CODE_ACKNOWLEDGE_FAILED through onPurchaseFailure, so renumbering changes what callers
     * receive.
     */
    public static final int ERROR_CODE_QUERY_PRODUCT_FAILED = 10002;
    public static final int ERROR_CODE_NO_PRODUCTS = 10003;
    public static final int ERROR_CODE_BILLING_START_FAILED = 10004;
    public static final int ERROR_CODE_PURCHASE_PENDING = 10005;
    public static final int ERROR_CODE_REGISTER_FAILED = 10006;
    public static final int ERROR_CODE_ACKNOWLEDGE_FAILED = 10007;

    /**
     * @deprecated no longer used.
     */
    @Deprecated
    public static final int ERROR_CODE_PURCHASE_FAILED = 5001;
    /**
     * @deprecated no longer used.
     */
    @Deprecated
    public static final int ERROR_CODE_PARSE_PURCHASE = 5002;


    /**
     * PreferenceManager constants
     */
    public static final String PURCHASE_PREFERENCES = "com.prirovan.connector.sdk.purchases";
    /**
     * These are keys inside the PURCHASE_PREFERENCES file, used by PurchasePreferences. Each id
     * key records whose data the matching set belongs to. When the stored id differs from the
     * current one, that set is reset to empty. Renaming a key drops whatever existing installs
     * have stored under it.
     */
    public static final String PURCHASE_ASSIGNMENT_USER_ID = "purchase_user_id";
    public static final String PURCHASE_REGISTRATION_TRACKING_ID = "purchase_tracking_id";
    public static final String REGISTERED_PURCHASES = "registered_purchases";
    public static final String ASSIGNED_PURCHASES = "assigned_purchases";

    private BillingClientHelper billingHelper;
    private PurchaseRegistrationHelper purchaseRegistrationHelper;

    private Context context;
    private C1Connector connector;
    private PurchasePreferences purchasePreferences;

    private InitInAppPurchasesListener initListener;
    private PurchaseHandlerDelegate purchaseHandlerDelegate;

    /**
     * onPause only ever sets appWasPaused, and only onResume reads it. makePurchase sets
     * isAfterPurchase, and every onResume clears it.
     */
    private boolean appWasPaused;
    private boolean isAfterPurchase;

    @Deprecated
    public static final int DEFAULT_PURCHASE_REQUEST_CODE = 1001;

    /**
     * Creates the controller together with its billing and registration helpers.
     */
    public PurchaseController(C1Connector connector, Context context, InitInAppPurchasesListener initListener, PurchaseResultHandler purchaseHandler) {
        this.context = context;
        this.connector = connector;
        this.initListener = initListener;

        // A null handler leaves the delegate null. Every use of purchaseHandlerDelegate in this
        // class checks for null first, and the same null is handed to the registration helper.
        this.purchaseHandlerDelegate = purchaseHandler != null ? new PurchaseHandlerDelegate(purchaseHandler) : null;
        // This is built before both helpers because they receive it, so they share this one
        // instance over the same preferences file.
        this.purchasePreferences = new PurchasePreferences(context);

        // billingEventsListener is declared further down, but field initializers run before the
        // constructor body, so it is already assigned here.
        billingHelper = new BillingClientHelper(context, purchasePreferences, initListener, billingEventsListener);
        // This needs billingHelper, so it must stay after the line above.
        purchaseRegistrationHelper = new PurchaseRegistrationHelper(connector, billingHelper, purchasePreferences, initListener, purchaseHandlerDelegate);
    }

    /**
     * Each onBillingConnected call runs initPurchases, so purchases are queried on every reported
     * connection, not only after init().
     */
    private BillingClientHelper.BillingEventsListener billingEventsListener = new BillingClientHelper.BillingEventsListener() {
        @Override
        public void onBillingConnected() {
            initPurchases();
        }

        @Override
        public void onPurchaseFailure(int errorCode, String errorMessage, boolean shouldCallOnInit) {
            // When no PurchaseResultHandler was given, failures are dropped here.
            if (purchaseHandlerDelegate != null) {
                purchaseHandlerDelegate.onPurchaseFailure(errorCode, errorMessage, shouldCallOnInit);
            }
        }

        @Override
        public void onPurchaseSuccess(Purchase purchase) {
            // The purchase goes through handleRecentPurchase, which acknowledges it if needed
            // before registering it.
            handleRecentPurchase(purchase);
        }
    };


    /**
     * Purchase request code to be used in your implementation of {@link Activity#onActivityResult}
     * @deprecated always returns -1.
     */
    @Deprecated
    public int getPurchaseRequestCode() {
        return -1;
    }

    /**
     * Set a request code that the connector can use to recognize purchases in your implementation of {@link Activity#onActivityResult}
     *
     * @param requestCode The request code to be used for purchases
     * @deprecated the request code is ignored.
     */
    @Deprecated
    public void setPurchaseRequestCode(int requestCode) {
    }

    /**
     * Assign a purchase to a given user.
     *
     * @param productId         The Play Store product id of the purchase to be assigned.
     * @param userId            The custom user id to which the purchase should be assigned.
     * @param assignmentCallback Callback which will give notification when the purchase has been assigned.
     */
    public void assignPurchaseToUser(String productId, CharSequence userId, WebServiceCallback<C1ConnectorPurchaseResponse> assignmentCallback) {
        purchaseRegistrationHelper.assignPurchaseToUser(productId, userId, assignmentCallback);
    }

    /**
     * Assign all recent purchases to a given user.
     *
     * @param userId The custom user id to which purchases should be assigned.
     * @deprecated use {@link #assignPurchasesToUser(String, WebServiceCallback)} instead.
     */
    @Deprecated
    public void assignPurchasesToUser(final String userId) {
        // With a null callback, the caller gets no notification of the assignment result.
        assignPurchasesToUser(userId, null);
    }

    /**
     * Assign all recent purchases to a given user.
     *
     * @param userId The custom user id to which purchases should be assigned.
     * @param assignmentCallback Callback which will give notification when the purchases have been assigned.
     */
    public void assignPurchasesToUser(final String userId, final WebServiceCallback<C1ConnectorAssignPurchasesResponse> assignmentCallback) {
        // Assignment runs inside the query callback, so this method returns before any purchase is
        // assigned. assignmentCallback is passed through unchanged, even when null.
        billingHelper.querySubscriptions(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                purchaseRegistrationHelper.assignPurchasesToUser(userId, purchases, assignmentCallback);
            }
        });
    }

    /**
     * Clear the last userId which was assigned the purchases. It will force a new purchase assignment check the next time {@link C1Connector#assignPurchasesToUser} is called.
     */
    public void clearUser() {
        // Only the user id is removed, not ASSIGNED_PURCHASES. The next assignment check then
        // finds no matching stored id and starts over from an empty assigned set.
        purchasePreferences.clearStoredUserId();
    }

    /**
     * Initialize the billing setup. Uses {@link #initPurchases()} on success.
     */
    public void init() {
        // This only starts the connection. Purchases are queried later from onBillingConnected,
        // not here.
        billingHelper.initBillingClient();
    }

    /**
     * Initialize the purchase setup.
     * Queries the current subscriptions and passes them to the registration helper.
     * See {@link #assignPurchaseToUser} and {@link #assignPurchasesToUser} for more information.
     */
    public void initPurchases() {
        // The helper receives the purchases inside the callback, so this method returns before
        // they are processed.
        billingHelper.querySubscriptions(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                purchaseRegistrationHelper.initPurchases(purchases);
            }
        });
    }

    /**
     * Make a purchase of the given product using the given activity.
     * See {@link #registerPurchase} and {@link #assignPurchaseToUser} for more information about the registration and assignments of purchases.
     *
     * @param activity               The activity which invoked the purchase request.
     * @param productId             The product id of the purchase to be made.
     * @param skuDetailsJson The productId details.
     * @deprecated the product details argument is ignored, use {@link #makePurchase(Activity, String)} instead.
     */
    @Deprecated
    public void makePurchase(Activity activity, String productId, String skuDetailsJson) {
        makePurchase(activity, productId);
    }

    /**
     * Make a purchase from the given sku using the given activity.
     * See {@link #registerPurchase} and {@link #assignPurchaseToUser} for more information about the registration and assignments of purchases.
     *
     * @param activity The activity which invoked the purchase request.
     * @param productId The product id of the purchase to be made.
     *
     */
    public void makePurchase(Activity activity, String productId) {
        // The outcome arrives through onPurchaseSuccess or onPurchaseFailure on
        // billingEventsListener, not through onActivityResult. That is why the request-code
        // methods do nothing.
        billingHelper.makePurchase(activity, productId);
        // mark the started purchase flow so purchases aren't re-queried on the next onResume
        isAfterPurchase = true;
    }

    /**
     * @deprecated always returns false.
     */
    @Deprecated
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Query currently available products defined in the Play Store.
     *
     * @param productIdList The list of productId to get details for.
     * @param callback Callback which receives the details for the products with the given product ids.
     */
    public void queryAvailableSubscriptions(List<String> productIdList, final WebServiceCallback<List<SkuDetails>> callback) {
        billingHelper.queryAvailableSubscriptions(productIdList, callback);
    }


    /**
     * Get a map of the items currently available (not consumed or refunded) on this Google Play account.
     *
     * @return Map <String,PurchasedItem> where the product id is the key.
     *
     * @deprecated use {@link #querySubscriptions(PurchasesResponseListener)} instead
     */
    @Deprecated
    public Map<String, PurchasedItem> queryPurchasedItems() {
        return billingHelper.queryPurchasedItems();
    }

    /**
     * @param productIds The product ids.
     * @return Always null.
     *
     * @deprecated use {@link #querySubscriptions(PurchasesResponseListener)} instead
     */
    @Deprecated
    public List<PurchaseItem> queryAvailablePurchaseItems(ArrayList<String> productIds) {
        return null;
    }

    /**
     * Get the list of current subscriptions.
     *
     * @return List of subscriptions
     * @deprecated use {@link #querySubscriptions(PurchasesResponseListener)} instead
     */
    @Deprecated
    public List<Purchase> querySubscriptions() {
        return billingHelper.querySubscriptions(true);
    }

    /**
     * Query current subscription products and pass the result to the given listener
     *
     * @param listener Callback if successful purchases query
     */
    public void querySubscriptions(PurchasesResponseListener listener) {
        billingHelper.querySubscriptions(listener);
    }


    /**
     * Disconnects the billing client.
     */
    public void onDestroy() {
        billingHelper.disconnect();
    }

    /**
     * Used to know if onResume is called after an activity has been paused and draws conclusions for querying or not.
     */
    public void onPause() {
        appWasPaused = true;
    }

    /**
     * Re-queries purchases after the app was paused, unless a purchase flow was just started.
     */
    public void onResume() {
        // Both flags are required. A resume with no earlier pause skips the query, since
        // onBillingConnected already runs initPurchases. The resume that follows makePurchase is
        // also skipped, because that purchase is reported through onPurchaseSuccess.
        if (appWasPaused && !isAfterPurchase) {
            // If billing is not ready, the query is skipped rather than queued, and is left to
            // onBillingConnected.
            if (billingHelper.isBillingReady()) {
                initPurchases();
            }
        }
        // reset so the next resume queries purchases again
        isAfterPurchase = false;
    }


    /**
     * Register a purchase for the auto renewing subscription [subscriptionName] which was purchased at [purchasedTime]. Will handle multiple registrations.
     *
     * @param subscriptionName      The name which should be used to identify the purchase.
     * @param subscriptionId The product id of the subscription which was purchased.
     * @param purchasedTime     The last time the purchase was made (either initially or renewal - better use a not too old timestamp as registration might happen at a later time)
     * @param currencyCode      ISO_4217 currency code for subscription price. Eg. "USD".
     * @param price             Price of the subscription, in micro-units, where 1,000,000 micro-units equal one unit of the currency. Eg. 1 USD would be 1,000,000 micro-units
     * @param description       A description of the subscription.
     * @param purchaseRegistrationCallback Callback which will give notification when the purchase has been registered.
     * @return True if the purchase is not already registered.
     */
    public boolean registerPurchase(String subscriptionName, String subscriptionId, String purchasedTime, String currencyCode, String price, String description, WebServiceCallback<C1ConnectorPurchaseResponse> purchaseRegistrationCallback) {
        // The boolean is whatever the helper returns, documented above as true when the purchase
        // was not already registered.
        return purchaseRegistrationHelper.registerPurchase(subscriptionName, subscriptionId, purchasedTime, currencyCode, price, description, purchaseRegistrationCallback);
    }

    /**
     * Version of [registerPurchase] with a callback which provides no description.
     */
    public boolean registerPurchase(String subscriptionName, String subscriptionId, String purchasedTime, String currencyCode, String price, WebServiceCallback<C1ConnectorPurchaseResponse> purchaseRegistrationCallback) {
        return purchaseRegistrationHelper.registerPurchase(subscriptionName, subscriptionId, purchasedTime, currencyCode, price, null, purchaseRegistrationCallback);
    }


    /**
     * Register a purchase for the auto renewing subscription [subscriptionName] which was purchased at [purchasedTime]. Will handle multiple registrations.
     *
     * @param subscriptionName      The name which should be used to identify the purchase.
     * @param subscriptionId The product id of the subscription which was purchased.
     * @param purchasedTime     The last time the purchase was made (either initially or renewal - better use a not too old timestamp as registration might happen at a later time)
     * @param currencyCode      ISO_4217 currency code for subscription price. Eg. "USD".
     * @param price             Price of the subscription, in micro-units, where 1,000,000 micro-units equal one unit of the currency. Eg. 1 USD would be 1,000,000 micro-units
     * @param description       A description of the subscription.
     */
    public boolean registerPurchase(String subscriptionName, String subscriptionId, String purchasedTime, String currencyCode, String price, String description) {
        // Without a callback, the caller is never told whether registration succeeded.
        return purchaseRegistrationHelper.registerPurchase(subscriptionName, subscriptionId, purchasedTime, currencyCode, price, description);
    }


    /**
     * Version of [registerPurchase] which provides no description.
     */
    public boolean registerPurchase(String subscriptionName, String subscriptionId, String purchasedTime, String currency, String price) {
        return purchaseRegistrationHelper.registerPurchase(subscriptionName, subscriptionId, purchasedTime, currency, price, null);
    }

    /**
     * Registration only follows acknowledgement. When purchase.isAcknowledged() is true the purchase is
     * registered at once. Otherwise acknowledgePurchase runs first, and registration happens only
     * if its callback succeeds.
     */
    private void handleRecentPurchase(Purchase purchase) {
        C1Logger.verbose("[handleRecentPurchase] You have bought the product: " + purchase.getSkus());
        // This value is only used in the log below.
        final ArrayList<String> skus = purchase.getSkus();

        // must ensure purchase has been acknowledged
        if (!purchase.isAcknowledged()) {
            // On failure nothing is registered, and no retry happens here. The failure is reported
            // with shouldCallOnInit false.
            billingHelper.acknowledgePurchase(purchase, new BillingClientHelper.AcknowledgePurchaseListener() {
                @Override
                public void onAcknowledge(BillingResult billingResult, Purchase purchase) {
                    // response code 0 means OK
                    if (purchase != null && billingResult.getResponseCode() == 0) {
                        // Purchase successful, register the purchase
                        purchaseRegistrationHelper.registerRecentPurchase(purchase);
                    } else {
                        // Purchase failed, report it
                        if (purchaseHandlerDelegate != null) {
                            // A null purchase with response code 0 also lands here. So a message
                            // showing code 0 means the callback delivered no purchase.
                            purchaseHandlerDelegate.onPurchaseFailure(ERROR_CODE_ACKNOWLEDGE_FAILED, "[acknowledgePurchase] failed with BillingResponseCode: (" + billingResult.getResponseCode() + ") and message: " + billingResult.getDebugMessage(), false);
                        }
                    }
                }
            });
        } else {
            C1Logger.verbose("[handleRecentPurchase] purchase: " + skus + " is already acknowledged");
            purchaseRegistrationHelper.registerRecentPurchase(purchase);
        }
    }
}
