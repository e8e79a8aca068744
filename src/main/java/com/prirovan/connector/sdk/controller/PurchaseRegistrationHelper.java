/*
 * Reconciles Play Billing purchases with the connector backend: each SKU is registered, purchases
 * are assigned to a user, and the registered and assigned identities are saved in preferences.
 * initPurchases sorts the active purchases into unacknowledged, unregistered and unassigned sets
 * and builds an InitPurchasesHelper to track results. It then sends each purchase down the
 * acknowledge-and-register path or the assign-only path, and the asynchronous callbacks report
 * every outcome to that helper. registerRecentPurchase handles a single new purchase and reports
 * to the PurchaseHandlerDelegate. assignPurchasesToUser assigns outstanding purchases and gathers
 * the results in an AssignedPurchasesCallbackHelper. Callbacks change and save the shared identity
 * sets while holding this instance's lock.
 */
package com.prirovan.connector.sdk.controller;

import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseDetailResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Package-private. Apart from the two helpers that are rebuilt for each run and the isInitializing
 * flag, all state lives in the preferences and the connector.
 */
class PurchaseRegistrationHelper {

    // Members
    private final C1Connector connector;
    private final BillingClientHelper billingHelper;
    private final PurchasePreferences preferences;
    private final InitInAppPurchasesListener initListener;
    /**
     * Both initListener and purchaseHandler may be null; every use checks for null before calling
     * them.
     */
    private final PurchaseHandlerDelegate purchaseHandler;

    /**
     * Replaced on each assignPurchasesToUser call, or set to null when no listener is given.
     * Callbacks read the field when they arrive, not when their request was sent, so they report
     * to whichever helper the field holds at that time.
     */
    private AssignedPurchasesCallbackHelper assignPurchasesHelper;
    /**
     * Built by createInitPurchaseHelper before initPurchases sends any request. The callbacks in
     * acknowledgeAndRegisterPurchase, assignPurchase and registerPurchaseSkus use it without a
     * null check.
     */
    private InitPurchasesHelper initPurchasesHelper;
    /**
     * Read and written only while holding this instance's lock. initPurchases sets it, and only
     * the helper's onInitialized clears it.
     */
    private boolean isInitializing;

    // Constructors
    PurchaseRegistrationHelper(C1Connector connector,
                               BillingClientHelper billingHelper,
                               PurchasePreferences preferences,
                               InitInAppPurchasesListener initListener,
                               PurchaseHandlerDelegate purchaseHandler) {
        this.connector = connector;
        this.billingHelper = billingHelper;
        this.preferences = preferences;
        this.initListener = initListener;
        this.purchaseHandler = purchaseHandler;
    }

    /**
     * If isAcknowledged() is false, the purchase is passed to acknowledgePurchase first, and its SKUs are
     * registered only from the listener. Otherwise it is registered straight away.
     */
    private void acknowledgeAndRegisterPurchase(final Purchase purchase, final Set<PurchaseIdentity> registeredPurchases, final Set<PurchaseIdentity> assignedPurchases, final String storedUserId) {

        if (!purchase.isAcknowledged()) {
            C1Logger.verbose("#INIT acknowledge: " + purchase.getPackageName());
            billingHelper.acknowledgePurchase(purchase, new BillingClientHelper.AcknowledgePurchaseListener() {
                @Override
                public void onAcknowledge(BillingResult billingResult, Purchase p) {
                    // Registration proceeds only with a non-null p and a response code of 0. On any
                    // other outcome, the outer purchase is used for the bookkeeping because p may
                    // be null. Acknowledgement, every SKU's registration and the assignment are
                    // all recorded as failed, and no registration request is sent.
                    if (p != null && billingResult.getResponseCode() == 0) {
                        C1Logger.verbose("#INIT registering: " + p.getPackageName());
                        // The successful acknowledgement is recorded before any registration
                        // request for its SKUs is sent.
                        initPurchasesHelper.addAcknowledgedPurchase(p);
                        registerPurchaseSkus(p, registeredPurchases, assignedPurchases, storedUserId);
                    } else {
                        initPurchasesHelper.addFailedAcknowledgedPurchase(purchase);
                        initPurchasesHelper.addFailedRegisteredSkus(purchase.getSkus());
                        initPurchasesHelper.addFailedAssignedPurchase(purchase);
                    }
                }
            });
        } else {
            C1Logger.verbose("#INIT registering: " + purchase.getPackageName());
            registerPurchaseSkus(purchase, registeredPurchases, assignedPurchases, storedUserId);
        }
    }

    /**
     * assign purchases that were registered but failed to assign to the user
     */
    private void assignPurchase(final Purchase purchasedItem, final Set<PurchaseIdentity> assignedPurchases) {
        WebServiceCallback<C1ConnectorPurchaseResponse> callback = new WebServiceCallback<C1ConnectorPurchaseResponse>() {
            @Override
            public void onCancel() {
                initPurchasesHelper.addFailedAssignedPurchase(purchasedItem);
            }

            @Override
            public void onFailure(Exception e) {
                C1Logger.error("#INIT assign Error");
                initPurchasesHelper.addFailedAssignedPurchase(purchasedItem);
            }

            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse data) {
                C1Logger.verbose("#INIT assigned purchase: " + purchasedItem.getSkus() + " as: " + data.getPurchase_id());

                // Only an OK status saves the identities. Any other status still reaches
                // addAssignedPurchase below, so the init bookkeeping counts the purchase as
                // assigned either way.
                if (status == ApiResponseStatus.OK) {
                    synchronized (PurchaseRegistrationHelper.this) {

                        List<PurchaseIdentity> purchaseIdentities = PurchaseIdentity.createIdentities(purchasedItem);
                        assignedPurchases.addAll(purchaseIdentities);
                        // The change to the set and the save of the whole set happen together
                        // under the lock, so two callbacks cannot save a set that is missing the
                        // other's additions.
                        preferences.savePurchaseIdentitySet("assigned_purchases",
                                assignedPurchases);
                    }
                }

                initPurchasesHelper.addAssignedPurchase(purchasedItem);
            }
        };

        C1Logger.verbose("#INIT assigning: " + purchasedItem.getPackageName());
        // The assign request is identified by the purchase's token alone, with no SDK user id.
        assignPurchaseToUser(null, purchasedItem.getPurchaseToken(), callback);
    }

    /**
     * When the helper reports completion, the listener passes the helper's summary on only if
     * initListener is an InitInAppPurchasesListener2. In every case it then clears isInitializing,
     * which lets the next initPurchases call run. The work is done under this instance's lock.
     */
    private void createInitPurchaseHelper(final List<Purchase> activePurchases,
                                          final List<Purchase> unacknowledgedPurchases,
                                          final Set<Purchase> unregisteredPurchases,
                                          final Set<Purchase> unassignedPurchases) {
        initPurchasesHelper = new InitPurchasesHelper(activePurchases, unacknowledgedPurchases, unregisteredPurchases, unassignedPurchases, new InitPurchasesHelper.OnInitializedListener() {
            @Override
            public void onInitialized() {
                synchronized (PurchaseRegistrationHelper.this) {
                    C1Logger.verbose("#INIT finished purchase initialization");
                    if (initListener != null && initListener instanceof InitInAppPurchasesListener2) {
                        ((InitInAppPurchasesListener2)initListener).onPurchasesInitialized(initPurchasesHelper.toInitPurchasesResponse());
                    }

                    isInitializing = false;
                }
            }
        });
    }

    /**
     * A purchase is kept if any one of its identities is missing from purchaseIds. For example, a
     * purchase with two identities, one of them stored, is kept. The list can hold the same
     * purchase once for each missing identity, and the HashSet collapses those copies. A purchase
     * with no identities is never kept, and an empty input gives an empty set.
     */
    private Set<Purchase> getUnknownPurchases(Collection<Purchase> allPurchases, Set<PurchaseIdentity> purchaseIds) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : allPurchases) {
            List<PurchaseIdentity> purchaseIdentities = PurchaseIdentity.createIdentities(purchase);
            for (PurchaseIdentity item : purchaseIdentities) {
                if (!purchaseIds.contains(item)) {
                    result.add(purchase);
                }
            }
        }

        return new HashSet<>(result);
    }

    /**
     * Does nothing when no handler is set. Otherwise it reports a registration failure with
     * ERROR_CODE_REGISTER_FAILED and a fixed message.
     */
    private void onPurchaseFailure() {

        if (purchaseHandler == null) {
            return;
        }

        // register failed
        purchaseHandler.onPurchaseFailure(PurchaseController.ERROR_CODE_REGISTER_FAILED,
                "Register purchase failed", false);
    }

    /**
     * Delegates to the seven-argument overload with a null guid.
     */
    private void registerPurchase(String storeUserId, String packageName, String receipt, final String sku, String sdkUserId, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        registerPurchase(storeUserId, packageName, receipt, sku, sdkUserId, null, callback);
    }

    /**
     * Sends one registration request per SKU. Each SKU's result goes to initPurchasesHelper
     * separately. A cancel or failure marks that SKU as failed for both registration and
     * assignment, because assignment here depends on registration succeeding.
     */
    private void registerPurchaseSkus(final Purchase purchase,
                                      final Set<PurchaseIdentity> registeredPurchases,
                                      final Set<PurchaseIdentity> assignedPurchases,
                                      final String storedUserId) {

        for (final String sku : purchase.getSkus()) {
            WebServiceCallback<C1ConnectorPurchaseResponse> callback = new WebServiceCallback<C1ConnectorPurchaseResponse>() {
                @Override
                public void onCancel() {
                    initPurchasesHelper.addFailedRegisteredSingleSku(sku);
                    initPurchasesHelper.addFailedAssignedSingleSku(sku);
                }

                @Override
                public void onFailure(Exception e) {
                    C1Logger.error("#INIT register Error");

                    initPurchasesHelper.addFailedRegisteredSingleSku(sku);
                    initPurchasesHelper.addFailedAssignedSingleSku(sku);
                }

                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse data) {
                    C1Logger.verbose("#INIT registered purchase: " + sku + " as: " + data.getPurchase_id());

                    // Only an OK status saves the identity. The SKU is still counted as registered
                    // below whatever the status is.
                    if (status == ApiResponseStatus.OK) {
                        synchronized (PurchaseRegistrationHelper.this) {

                            registeredPurchases.add(new PurchaseIdentity(sku, purchase));

                            // Total list of Registered sku's
                            preferences.savePurchaseIdentitySet("registered_purchases",
                                    registeredPurchases);

                            // With a stored user id or a JSON web token present, a successful
                            // registration is also treated as an assignment, so the identity goes
                            // into the assigned set as well.
                            if (!TextUtils.isEmpty(storedUserId) ||
                                    !TextUtils.isEmpty(connector.getJSONWebToken())) {
                                assignedPurchases.add(new PurchaseIdentity(sku, purchase));
                                preferences.savePurchaseIdentitySet("assigned_purchases",
                                        assignedPurchases);
                            }
                        }
                    }

                    initPurchasesHelper.addRegisteredSingleSku(sku);

                    // The same condition is checked again outside the status check and the lock.
                    // With neither a user id nor a token, the SKU is recorded as a failed
                    // assignment even though registration succeeded.
                    if (!TextUtils.isEmpty(storedUserId) || !TextUtils.isEmpty(connector.getJSONWebToken())) {
                        initPurchasesHelper.addAssignedSingleSku(sku);
                    } else {
                        initPurchasesHelper.addFailedAssignedSingleSku(sku);
                    }
                }
            };

            // The purchase token is passed in the guid position and the signature as the receipt.
            // storeUserId is always null here.
            registerPurchase(null, purchase.getPackageName(), purchase.getSignature(), sku, storedUserId, purchase.getPurchaseToken(), callback);
        }
    }

    /**
     * Returns false only when the connector throws PreferencesException while the call is being
     * made. In that case callback.onFailure runs at once, before this method returns, so the
     * caller's bookkeeping happens on the calling thread.
     */
    boolean registerPurchase(String storeUserId, String packageName, String receipt, String sku, String sdkUserId, String guid, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {

        boolean success = true;
        try {
            connector.registerPurchase(storeUserId, packageName, receipt, sku, guid, callback);
        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
            success = false;
            callback.onFailure(e);
        }

        return success;
    }

    /**
     * Like registerPurchase, a PreferencesException is turned into an immediate callback.onFailure
     * instead of being thrown to the caller.
     */
    void assignPurchaseToUser(String sdkUserId, CharSequence guid, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {

        try {
            connector.assignPurchasesToUser(sdkUserId, guid, callback);
        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
            callback.onFailure(e);
        }
    }

    /**
     * Both the set loaded here and getUnassignedPurchases read the assigned identities for
     * sdkUserId from preferences, so the check and the later updates work from the same stored
     * data. With no unassigned purchases and no listener, the helper becomes null, the loop does
     * not run, and nothing is sent or reported.
     */
    void assignPurchasesToUser(final String sdkUserId, final List<Purchase> activePurchases, WebServiceCallback<C1ConnectorAssignPurchasesResponse> purchaseListener) {

        final Set<PurchaseIdentity> assignedPurchases = Collections.synchronizedSet(
                preferences.getAssignedPurchaseIds(sdkUserId));

        C1Logger.verbose("#ASSIGN assignPurchasesToUser Purchases: " + assignedPurchases.toString());

        // Make sure not all purchases are already assigned to the customer in connector
        Set<Purchase> unassignedPurchases = getUnassignedPurchases(activePurchases, sdkUserId);
        if (unassignedPurchases.isEmpty() && purchaseListener != null) {
            purchaseListener.onSuccess(ApiResponseStatus.OK, new C1ConnectorAssignPurchasesResponse(new String[]{}));
            return;
        }

        // The helper is given the number of requests about to be sent, one per unassigned
        // purchase.
        assignPurchasesHelper = purchaseListener != null ? new AssignedPurchasesCallbackHelper(unassignedPurchases.size(), purchaseListener) : null;

        // Assign each unassigned purchase
        for (final Purchase purchase : unassignedPurchases) {
            WebServiceCallback<C1ConnectorPurchaseResponse> callback = new WebServiceCallback<C1ConnectorPurchaseResponse>() {
                @Override
                public void onCancel() {
                    if (assignPurchasesHelper != null) {
                        assignPurchasesHelper.addOnCancel();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    C1Logger.error("#ASSIGN Error");
                    if (assignPurchasesHelper != null) {
                        assignPurchasesHelper.addOnFailure(e);
                    }
                }

                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse data) {
                    // A response that is not OK is reported to the helper as a failure whose
                    // message names the status. Nothing is saved in that case.
                    if (status == ApiResponseStatus.OK) {
                        synchronized (PurchaseRegistrationHelper.this) {
                            List<PurchaseIdentity> purchaseIdentities = PurchaseIdentity.createIdentities(purchase);
                            assignedPurchases.addAll(purchaseIdentities);
                            preferences.savePurchaseIdentitySet("assigned_purchases",
                                    assignedPurchases);

                            if (assignPurchasesHelper != null) {
                                assignPurchasesHelper.addOnSuccess(data);
                            }
                        }
                    } else if (assignPurchasesHelper != null) {
                        assignPurchasesHelper.addOnFailure(new Exception("Assign purchase answered " + status));
                    }

                }
            };

            // As in assignPurchase, the purchase token identifies the request and no user id is
            // passed.
            assignPurchaseToUser(null, purchase.getPurchaseToken(), callback);
        }
    }

    /**
     * Reads the stored assigned identities for sdkUserId and returns the active purchases that
     * have at least one identity not among them.
     */
    Set<Purchase> getUnassignedPurchases(List<Purchase> activePurchases, String sdkUserId) {
        Set<PurchaseIdentity> assignedPurchaseIds = preferences.getAssignedPurchaseIds(sdkUserId);
        return getUnknownPurchases(activePurchases, assignedPurchaseIds);
    }

    /**
     * Only one run can be in progress at a time. A call made while isInitializing is true returns
     * at once without doing anything. The flag is cleared only by the helper's completion
     * listener, so until that listener fires, every later call is ignored.
     */
    void initPurchases(List<Purchase> activePurchases) {

        synchronized (this) {
            if (isInitializing) {
                return;
            }

            isInitializing = true;
        }

        String trackingId = connector.getTrackingId();
        String userId = connector.getUserId();
        // Registered identities are looked up by tracking id and assigned identities by user id.
        // Each set is wrapped so that single operations on it are synchronized, and callbacks also
        // lock this instance while they add to a set and save it.
        final Set<PurchaseIdentity> registeredPurchases = Collections.synchronizedSet(preferences.getRegisteredPurchaseIds(trackingId));
        final Set<PurchaseIdentity> assignedRegisteredPurchases = Collections.synchronizedSet(preferences.getAssignedPurchaseIds(userId));
        final String storedUserId = preferences.getStoredUserId();

        Set<Purchase> unregisteredPurchases = getUnknownPurchases(activePurchases, registeredPurchases);
        Set<Purchase> unassignedPurchases = getUnknownPurchases(activePurchases, assignedRegisteredPurchases);

        List<Purchase> unacknowledgedPurchases = new ArrayList<>();
        for (Purchase purchase : activePurchases) {
            // A purchase whose isAcknowledged() is false is put into both the unregistered and the unassigned
            // sets, even if its identities are already stored. This routes it through
            // acknowledgeAndRegisterPurchase below instead of the assign-only branch.
            if (!purchase.isAcknowledged()) {
                unacknowledgedPurchases.add(purchase);

                if (!unregisteredPurchases.contains(purchase)) {
                    unregisteredPurchases.add(purchase);
                }

                if (!unassignedPurchases.contains(purchase)) {
                    unassignedPurchases.add(purchase);
                }
            }
        }

        C1Logger.verbose("#INIT " + activePurchases.size() + " active purchases: " + activePurchases.toString());
        C1Logger.verbose("#INIT " + unacknowledgedPurchases.size() + " unacknowledged purchases: " + unacknowledgedPurchases.toString());
        C1Logger.verbose("#INIT " + registeredPurchases.size() + " registered purchases: " + registeredPurchases.toString());
        C1Logger.verbose("#INIT " + assignedRegisteredPurchases.size() + " assigned purchases: " + assignedRegisteredPurchases.toString());

        // create helper object for bookkeeping the init purchase process
        createInitPurchaseHelper(activePurchases, unacknowledgedPurchases, unregisteredPurchases, unassignedPurchases);

        // When all three sets are empty, the helper is told to finish at once, so the run ends
        // without any network request.
        if (unacknowledgedPurchases.isEmpty() && unregisteredPurchases.isEmpty() && unassignedPurchases.isEmpty()) {
            initPurchasesHelper.invokeCallback();
            return;
        }

        // process each active purchase
        for (Purchase purchase : activePurchases) {

            // The order of the branches matters. Any unacknowledged or unregistered purchase takes
            // the acknowledge-and-register path. Assign-only requests are sent only when a stored
            // user id exists. Otherwise an unassigned purchase is recorded as a failed assignment
            // and no request is sent. For example, an acknowledged and registered purchase that is
            // not assigned, with an empty stored user id, ends up in the third branch.
            if (unacknowledgedPurchases.contains(purchase) || unregisteredPurchases.contains(purchase)) {
                acknowledgeAndRegisterPurchase(purchase, registeredPurchases, assignedRegisteredPurchases, storedUserId);
            } else if (!TextUtils.isEmpty(storedUserId) && unassignedPurchases.contains(purchase)) {
                assignPurchase(purchase, assignedRegisteredPurchases);
            } else if (unassignedPurchases.contains(purchase)) {
                initPurchasesHelper.addFailedAssignedPurchase(purchase);
            }
        }
    }

    /**
     * Registers a new purchase with the connector system and passes the purchase details to the purchase handler
     */
    void registerRecentPurchase(final Purchase purchase) {

        // Sends one registration request per SKU. Each SKU that is cancelled or fails calls
        // onPurchaseFailure on its own, so a purchase with several SKUs can produce several
        // failure reports.
        final String storedUserId = preferences.getStoredUserId();

        final String guid = purchase.getPurchaseToken();
        final String packageName = purchase.getPackageName();
        String receipt = purchase.getSignature();
        final String orderId = purchase.getOrderId();

        for (final String sku : purchase.getSkus()) {
            C1Logger.verbose("[registerRecentPurchase] registering: " + sku);

            WebServiceCallback<C1ConnectorPurchaseResponse> callback = new WebServiceCallback<C1ConnectorPurchaseResponse>() {
                @Override
                public void onCancel() {
                    onPurchaseFailure();
                }

                @Override
                public void onFailure(Exception e) {
                    onPurchaseFailure();
                }

                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse response) {
                    // Unlike the init path, this success callback does not check the status. Any
                    // response saves the identity and notifies the handler.
                    C1Logger.verbose("[registerRecentPurchase] registered: " + sku);

                    synchronized (PurchaseRegistrationHelper.this) {

                        // Loads the set stored under the raw key each time instead of using the
                        // per-tracking-id getter. The identity is built from the SKU, the purchase
                        // token and the order id.
                        Set<PurchaseIdentity> registeredPurchases = preferences.loadPurchaseIdentitySet("registered_purchases");
                        PurchaseIdentity purchaseIdentity = new PurchaseIdentity(sku, guid, orderId);
                        registeredPurchases.add(purchaseIdentity);
                        preferences.savePurchaseIdentitySet("registered_purchases",
                                registeredPurchases);

                        // The identity is recorded as assigned only when a stored user id or a
                        // JSON web token is present, the same rule as in registerPurchaseSkus.
                        if (!TextUtils.isEmpty(storedUserId) || !TextUtils.isEmpty(connector.getJSONWebToken())) {
                            Set<PurchaseIdentity> assignedPurchases = preferences.loadPurchaseIdentitySet("assigned_purchases");
                            assignedPurchases.add(purchaseIdentity);
                            preferences.savePurchaseIdentitySet("assigned_purchases",
                                    assignedPurchases);
                        }

                        if (purchaseHandler != null) {
                            C1ConnectorPurchaseDetailResponse purchaseDetail = new C1ConnectorPurchaseDetailResponse(
                                    response.getPurchase_id(),
                                    purchase,
                                    sku);

                            purchaseHandler.onPurchaseSuccess(purchaseDetail);
                        }
                    }
                }
            };

            registerPurchase(null,
                    packageName,
                    receipt,
                    sku,
                    storedUserId,
                    guid,
                    callback);
        }
    }

    /**
     * Sends a registration request and does not report the outcome. The callback only logs the
     * status name on success and ignores cancels and failures. The orderId is passed in the slot
     * where the other overload passes its guid. Returns false only when PreferencesException is
     * thrown while the call is being made.
     */
    boolean registerPurchase(String storeUserId, String packageName, String receipt, String sku, String sdkUserId, String orderId) {

        boolean success = true;
        try {
            connector.registerPurchase(storeUserId, packageName, receipt, sku, orderId, new WebServiceCallback<C1ConnectorPurchaseResponse>() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onFailure(Exception e) {

                }

                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse data) {
                    C1Logger.verbose(status.name());
                }
            });
        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
            success = false;
        }

        return success;
    }
}
