/*
 * Holds one in-app offer that is keyed by its offer id and carries price, title, description and
 * currency copied from a Play Billing SkuDetails. Calling setSkuDetailsInformation fills every
 * cached field and the live store object in one step. The cached copies remain readable when no
 * store object is attached.
 */
package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.util.ModelPrinter;
import com.squareup.moshi.Json;

public class C1ConnectorInAppOffer {
    private String cachedCurrency;
    private String cachedDescription;
    private Double cachedPrice;
    private String cachedPriceString;
    private String cachedTitle;
    /**
     * Moshi reads and writes this field under the JSON key "offer_id".
     */
    @Json(name = "offer_id")
    private String identifier;
    /**
     * Being transient, the SkuDetails object is left out of serialization, so only the cached
     * fields carry its data.
     */
    private transient SkuDetails storeProduct;
    private static final transient double PRICE_MICROS_FACTOR = 1e6;

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof C1ConnectorInAppOffer)) return false;

        C1ConnectorInAppOffer other = (C1ConnectorInAppOffer) obj;
        // Equality depends only on the identifier, so two offers with different cached prices or
        // titles still compare equal.
        return identifier.equals(other.getIdentifier());
    }

    public String getCachedCurrency() {
        return cachedCurrency;
    }

    public void setCachedCurrency(String cachedCurrency) {
        this.cachedCurrency = cachedCurrency;
    }

    public String getCachedDescription() {
        return cachedDescription;
    }

    public void setCachedDescription(String cachedDescription) {
        this.cachedDescription = cachedDescription;
    }

    public Double getCachedPrice() {
        return cachedPrice;
    }

    public void setCachedPrice(Double cachedPrice) {
        this.cachedPrice = cachedPrice;
    }

    public String getCachedPriceString() {
        return cachedPriceString;
    }

    public void setCachedPriceString(String cachedPriceString) {
        this.cachedPriceString = cachedPriceString;
    }

    public String getCachedTitle() {
        return cachedTitle;
    }

    public void setCachedTitle(String cachedTitle) {
        this.cachedTitle = cachedTitle;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public SkuDetails getStoreProduct() {
        return storeProduct;
    }

    public void setSkuDetailsInformation(SkuDetails skuDetails) {
        // The store SKU replaces the identifier, so the SKU and the offer id are treated as the
        // same key.
        setIdentifier(skuDetails.getSku());
        setStoreProduct(skuDetails);
        setCachedTitle(skuDetails.getTitle());
        setCachedDescription(skuDetails.getDescription());
        // Store prices come in micros, so dividing by one million gives the amount, for example
        // 4990000 becomes 4.99.
        setCachedPrice(skuDetails.getPriceAmountMicros() / PRICE_MICROS_FACTOR);
        setCachedCurrency(skuDetails.getPriceCurrencyCode());
        setCachedPriceString(skuDetails.getPrice());
    }

    public void setStoreProduct(SkuDetails storeProduct) {
        this.storeProduct = storeProduct;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
