/*
 * Result of one offer refresh: the response, the trigger that started it, and whether the offers
 * came from the stored list. The fields are fixed at construction and nothing is checked, so a
 * null response or trigger passes through to the getters.
 */
package com.prirovan.connector.sdk.model.product;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * The offers after a refresh, what triggered it, and whether they come from the stored list
 * because the backend failed.
 */
public class C1ConnectorRefreshedInAppOffers {
    private final C1ConnectorGetInAppOffersResponse response;
    private final C1ConnectorProductSyncTrigger trigger;
    private final boolean fromCache;

    public C1ConnectorRefreshedInAppOffers(C1ConnectorGetInAppOffersResponse response,
                                           C1ConnectorProductSyncTrigger trigger, boolean fromCache) {
        this.response = response;
        this.trigger = trigger;
        this.fromCache = fromCache;
    }

    public C1ConnectorGetInAppOffersResponse getResponse() {
        return response;
    }

    public C1ConnectorProductSyncTrigger getTrigger() {
        return trigger;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    @Override
    public String toString() {
        // The text form comes from ModelPrinter, as it does for PurchasedItem.
        return ModelPrinter.printCompleteObject(this);
    }
}
