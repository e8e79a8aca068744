/*
 * Identifies one purchased product by product id, purchase token and order id. An instance can be
 * built from those values directly, from a billing library Purchase, or from a PurchasedItem.
 * createIdentities splits a Purchase covering several products into one identity per product.
 * equals and hashCode both use all three fields, so identities work as set or map keys.
 */
package com.prirovan.connector.sdk.model;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseIdentity {
    private String productId;
    private String purchaseToken;
    private String orderId;

    public PurchaseIdentity(String productId, String purchaseToken, String orderId) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public PurchaseIdentity(String productId, Purchase purchase) {
        this.productId = productId;
        this.purchaseToken = purchase.getPurchaseToken();
        this.orderId = purchase.getOrderId();
    }

    /**
     * Token and order id are converted with toString, so the item must supply non-null values for
     * both.
     */
    public PurchaseIdentity(PurchasedItem item) {
        productId = item.getProductId();
        purchaseToken = item.getPurchaseToken().toString();
        orderId = item.getOrderId().toString();
    }

    /**
     * Builds one identity per product id from purchase.getSkus(), all sharing the token and order id
     * taken from purchase.
     */
    public static List<PurchaseIdentity> createIdentities(Purchase purchase) {
        List<PurchaseIdentity> identities = new ArrayList<>();

        for (String productId : purchase.getSkus()) {
            identities.add(new PurchaseIdentity(productId, purchase));
        }

        return identities;
    }

    /**
     * productId and purchaseToken must be non-null on this instance, since equals is called on
     * them. orderId is compared null-safely: two null order ids match, and null never matches a
     * non-null one.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PurchaseIdentity)) {
            return false;
        }

        PurchaseIdentity otherIdentity = (PurchaseIdentity) obj;
        return productId.equals(otherIdentity.productId) &&
                purchaseToken.equals(otherIdentity.purchaseToken) &&
                (orderId == otherIdentity.orderId || (orderId != null && orderId.equals(otherIdentity.orderId)));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode accepts null elements and hashes the same three fields equals compares,
        // keeping the two consistent.
        return Arrays.hashCode(new String[]{productId, purchaseToken, orderId});
    }

    /**
     * These setters change fields used by hashCode. Changing an identity while it sits in a
     * hash-based collection makes it unreachable there.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
