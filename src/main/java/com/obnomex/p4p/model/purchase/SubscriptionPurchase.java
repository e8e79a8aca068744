/*
 * Marks a purchase as a subscription by its type; it adds no data.
 */
package com.obnomex.p4p.model.purchase;

public class SubscriptionPurchase extends Purchase {

    public SubscriptionPurchase(String productId) {
        super(productId);
    }
}
