/*
 * Immutable payload holding the product id a page asks to buy, stored exactly as passed.
 */
package com.obnomex.baseapp.events;

/** A page asks to buy a product (the page's product id). */
public class PurchaseRequestEvent {
    public static final String EVENT_NAME = "evPurchaseRequest";

    private final String productId;

    public PurchaseRequestEvent(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
