/*
 * Immutable result of a purchase detail lookup that pairs a billing-library Purchase with a
 * purchase id and SKU, each given separately to the constructor. toString prints all fields
 * through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorPurchaseDetailResponse {

    private final Purchase purchase;
    private final String purchaseId;
    private final String sku;

    public C1ConnectorPurchaseDetailResponse(String purchaseId, Purchase purchase, String sku) {
        this.purchaseId = purchaseId;
        this.purchase = purchase;
        this.sku=sku;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getSku(){
        return sku;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
