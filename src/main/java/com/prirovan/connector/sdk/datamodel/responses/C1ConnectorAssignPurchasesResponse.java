/*
 * Holds the purchase ids of an assignment result, set in the constructor; the getter returns the
 * same array, not a copy, so changes to it show in this object.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorAssignPurchasesResponse {
    private String[] purchaseIds;

    public C1ConnectorAssignPurchasesResponse(String[] purchaseIds) {
        this.purchaseIds = purchaseIds;
    }

    public String[] getPurchaseIds() {
        return purchaseIds;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
