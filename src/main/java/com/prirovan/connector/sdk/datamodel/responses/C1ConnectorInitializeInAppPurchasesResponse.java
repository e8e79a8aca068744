/*
 * Reports the outcome of setting up in-app purchases: a count, overall success, whether any
 * purchases exist, and, for each of the acknowledge, register and assign steps, a list of ids that
 * succeeded and a list that failed. All values are fixed in the constructor, and the getters hand
 * back the stored lists themselves, not copies.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;
import java.util.List;

public class C1ConnectorInitializeInAppPurchasesResponse {
    /**
     * A plain count; the class does not relate it to the sizes of the lists below.
     */
    private int purchasesCount;
    /**
     * Stored as the caller passes it; the class does not derive it from the failed lists.
     */
    private boolean success;
    private boolean hasPurchases;
    private List<String> acknowledged;
    private List<String> failedAcknowledged;
    private List<String> registered;
    private List<String> failedRegistered;
    private List<String> assigned;
    private List<String> failedAssigned;

    public C1ConnectorInitializeInAppPurchasesResponse(int purchasesCount, boolean success, boolean hasPurchases, List<String> acknowledged, List<String> failedAcknowledged, List<String> registered, List<String> failedRegistered, List<String> assigned, List<String> failedAssigned) {
        this.purchasesCount = purchasesCount;
        this.success = success;
        this.hasPurchases = hasPurchases;
        this.acknowledged = acknowledged;
        this.failedAcknowledged = failedAcknowledged;
        this.registered = registered;
        this.failedRegistered = failedRegistered;
        this.assigned = assigned;
        this.failedAssigned = failedAssigned;
    }

    public int getPurchasesCount() {
        return purchasesCount;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isHasPurchases() {
        return hasPurchases;
    }

    public List<String> getAcknowledged() {
        return acknowledged;
    }

    public List<String> getFailedAcknowledged() {
        return failedAcknowledged;
    }

    public List<String> getRegistered() {
        return registered;
    }

    public List<String> getFailedRegistered() {
        return failedRegistered;
    }

    public List<String> getAssigned() {
        return assigned;
    }

    public List<String> getFailedAssigned() {
        return failedAssigned;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
