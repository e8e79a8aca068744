/*
 * Holds an offer's id, store id and app id for reading only. With no constructor or setters here,
 * the fields stay null unless they are filled from outside.
 */
package com.prirovan.connector.sdk.datamodel;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class ApiOffer {
    private String offer_id;
    private String store_id;
    private String app_id;

    public String getOffer_id() {
        return offer_id;
    }

    public String getStore_id() {
        return store_id;
    }

    public String getApp_id() {
        return app_id;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
