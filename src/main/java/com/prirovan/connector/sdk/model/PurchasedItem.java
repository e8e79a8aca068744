/*
 * Holds three strings of one bought product, fixed at construction; the constructor checks
 * nothing, so a null id or token reaches the getters unchanged.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * A bought product as the older purchase API reported it.
 */
public class PurchasedItem {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;

    public PurchasedItem(String productId, String orderId, String purchaseToken) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        // The text form is produced by ModelPrinter, not assembled from the fields here.
        return ModelPrinter.printCompleteObject(this);
    }
}
