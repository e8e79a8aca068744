package com.prirovan.connector.sdk.controller;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitializeInAppPurchasesResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to monitor the progress of the in-app purchases initialization.
 */
class InitPurchasesHelper {

    /**
     * Listener to be notified of the end of initialization after successful and failed purchase acknowledgment and
     * assignment.
     */
    interface OnInitializedListener {
        void onInitialized();
    }

    /**
     * Counts purchases, whereas the three stage totals below count SKUs.
     */
    private final int purchasesCount; //!< The total number of all purchases.

    /**
     * Sets hold SKUs, so a SKU reported twice to one set counts once toward its stage total.
     */
    private final Set<String> acknowledgedPurchases; //!< Set of successfully acknowledged purchase.
    private final Set<String> failedAcknowledgedPurchases; //!< Set of unsuccessfully acknowledged purchase.
    private final int unacknowledgedCount; //!< The total number of purchases to acknowledge.

    private final Set<String> registeredPurchases; //!< Set of successfully registered purchase.
    private final Set<String> failedRegisteredPurchases; //!< Set of unsuccessfully registered purchase.
    private final int unregisteredCount; //!< The total number of purchases to register.

    private final Set<String> assignedPurchases; //!< Set of successfully assigned purchase.
    private final Set<String> failedAssignedPurchases; //!< Set of unsuccessfully assigned purchase.
    private final int unassignedCount; //!< The total number of purchases to assign.

    private final OnInitializedListener invokedListener; //!< Listener to be notified of the initialization completion.

    /**
     * Stage totals sum the sizes of getSkus() over the purchases. For example, purchases with 1 and 2
     * entries give a total of 3.
     */
    InitPurchasesHelper(List<Purchase> purchases,
                        List<Purchase> unacknowledgedPurchases,
                        Set<Purchase> unregisteredPurchases,
                        Set<Purchase> unassignedPurchases,
                        OnInitializedListener invokedListener) {
        this.purchasesCount = purchases.size();

        int purchasesToAcknowledgeCount = 0;
        for (Purchase purchase : unacknowledgedPurchases) {
            purchasesToAcknowledgeCount += purchase.getSkus().size();
        }
        this.unacknowledgedCount = purchasesToAcknowledgeCount;

        int purchasesToRegisterCount = 0;
        for (Purchase purchase : unregisteredPurchases) {
            purchasesToRegisterCount += purchase.getSkus().size();
        }
        this.unregisteredCount = purchasesToRegisterCount;

        int purchasesToAssignCount = 0;
        for (Purchase purchase : unassignedPurchases) {
            purchasesToAssignCount += purchase.getSkus().size();
        }
        this.unassignedCount = purchasesToAssignCount;

        this.invokedListener = invokedListener;

        this.acknowledgedPurchases = new HashSet<>();
        this.failedAcknowledgedPurchases = new HashSet<>();
        this.registeredPurchases = new HashSet<>();
        this.failedRegisteredPurchases = new HashSet<>();
        this.assignedPurchases = new HashSet<>();
        this.failedAssignedPurchases = new HashSet<>();
    }

    /**
     * The listener is invoked while this object's lock is held.
     */
    synchronized void addAcknowledgedPurchase(Purchase purchase) {
        acknowledgedPurchases.addAll(purchase.getSkus());
        invokeCallback();
    }

    synchronized void addAssignedPurchase(Purchase purchase) {
        assignedPurchases.addAll(purchase.getSkus());
        invokeCallback();
    }

    synchronized void addAssignedSingleSku(String sku) {
        assignedPurchases.add(sku);
        invokeCallback();
    }

    synchronized void addFailedAcknowledgedPurchase(Purchase purchase) {
        failedAcknowledgedPurchases.addAll(purchase.getSkus());
        invokeCallback();
    }

    synchronized void addFailedAssignedPurchase(Purchase purchase) {
        failedAssignedPurchases.addAll(purchase.getSkus());
        invokeCallback();
    }

    synchronized void addFailedAssignedSingleSku(String sku) {
        failedAssignedPurchases.add(sku);
        invokeCallback();
    }

    synchronized void addFailedRegisteredSingleSku(String sku) {
        failedRegisteredPurchases.add(sku);
        invokeCallback();
    }

    synchronized void addFailedRegisteredSkus(List<String> skus) {
        failedRegisteredPurchases.addAll(skus);
        invokeCallback();
    }

    synchronized void addRegisteredSingleSku(String sku) {
        registeredPurchases.add(sku);
        invokeCallback();
    }

    /**
     * All three stages must reach their totals. When every total is 0, the first add call already
     * fires the listener.
     */
    synchronized void invokeCallback() {
        if ((this.acknowledgedPurchases.size() + this.failedAcknowledgedPurchases.size() >= this.unacknowledgedCount) &&
                (this.registeredPurchases.size() + this.failedRegisteredPurchases.size() >= this.unregisteredCount) &&
                (this.assignedPurchases.size() + this.failedAssignedPurchases.size() >= this.unassignedCount)) {
            this.invokedListener.onInitialized();
        }
    }

    /**
     * success means no stage recorded a failure; hasPurchases means at least one stage recorded a
     * success. The lists are new copies, taken under the lock.
     */
    synchronized C1ConnectorInitializeInAppPurchasesResponse toInitPurchasesResponse() {
        boolean success = this.failedAcknowledgedPurchases.isEmpty() &&
                this.failedRegisteredPurchases.isEmpty() &&
                this.failedAssignedPurchases.isEmpty();
        boolean hasPurchases = !(this.acknowledgedPurchases.isEmpty() &&
                this.registeredPurchases.isEmpty() &&
                this.assignedPurchases.isEmpty());

        return new C1ConnectorInitializeInAppPurchasesResponse(
                this.purchasesCount,
                success,
                hasPurchases,
                new ArrayList<>(this.acknowledgedPurchases),
                new ArrayList<>(this.failedAcknowledgedPurchases),
                new ArrayList<>(this.registeredPurchases),
                new ArrayList<>(this.failedRegisteredPurchases),
                new ArrayList<>(this.assignedPurchases),
                new ArrayList<>(this.failedAssignedPurchases));
    }
}
