/*
 * Mutable holder for a single SkuDetails produced by a store product refresh, printed in full by
 * toString.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorRefreshStoreProductResponse {

    private SkuDetails product;

    public SkuDetails getProduct() {
        return product;
    }

    public void setProduct(SkuDetails product) {
        this.product = product;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
