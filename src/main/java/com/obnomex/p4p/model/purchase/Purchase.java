/*
 * Holds the store product id of one purchase; its subclasses add no data, only their type.
 */
package com.obnomex.p4p.model.purchase;

/** A store purchase of the account: a single issue unless a subclass says otherwise. */
public class Purchase {

    protected final String productId;

    public Purchase(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
