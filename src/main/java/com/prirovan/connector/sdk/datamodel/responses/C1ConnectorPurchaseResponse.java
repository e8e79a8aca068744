/*
 * Exposes one purchase id string, null unless filled from outside, since the class never assigns
 * it.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorPurchaseResponse {
    private String purchase_id;

    public String getPurchase_id() {
        return purchase_id;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
