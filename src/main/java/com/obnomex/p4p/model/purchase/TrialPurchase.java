/*
 * Marks a purchase as a trial by its type; it adds no data.
 */
package com.obnomex.p4p.model.purchase;

public class TrialPurchase extends Purchase {

    public TrialPurchase(String productId) {
        super(productId);
    }
}
