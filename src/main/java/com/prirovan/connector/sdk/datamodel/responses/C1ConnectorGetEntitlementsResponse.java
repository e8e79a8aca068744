/*
 * Holds an array of entitlements, each naming a product, a store and a purchase by id. No
 * constructor or setter assigns the fields, so they stay null until filled reflectively; both
 * levels print themselves through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorGetEntitlementsResponse {
    private Entitlement[] entitlements;

    public Entitlement[] getEntitlements() {
        return entitlements;
    }

    /**
     * Static nested, so instances need no enclosing response object.
     */
    public static class Entitlement {
        private String product_id;
        private String store_id;
        private String purchase_id;

        public String getProduct_id() {
            return product_id;
        }

        public String getStore_id() {
            return store_id;
        }

        public String getPurchase_id() {
            return purchase_id;
        }

        @Override
        public String toString() {
            return ModelPrinter.printCompleteObject(this);
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
