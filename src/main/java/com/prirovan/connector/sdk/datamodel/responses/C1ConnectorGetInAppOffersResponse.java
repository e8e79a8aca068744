/*
 * Holds the in-app offers returned to callers, either set directly or rebuilt from billing-library
 * SkuDetails through overwriteOffers. A separate flag records whether the offers changed; it is
 * set by callers and is not touched by overwriteOffers. toString renders the whole object through
 * ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOffer;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.ArrayList;
import java.util.List;

public class C1ConnectorGetInAppOffersResponse {

    private List<C1ConnectorInAppOffer> offers;
    /**
     * Marked transient, so Java serialization skips it and a deserialized copy reads false.
     */
    private transient boolean inAppOffersDidChange;

    public C1ConnectorGetInAppOffersResponse(List<C1ConnectorInAppOffer> offers){
        this.offers=offers;
    }

    public C1ConnectorGetInAppOffersResponse(){
    }

    public List<C1ConnectorInAppOffer> getOffers() {
        return offers;
    }

    public boolean isInAppOffersDidChange(){
        return inAppOffersDidChange;
    }

    /**
     * Replaces the list rather than appending, so earlier offers are dropped. Each SkuDetails
     * yields one offer, in input order: three details give a three-element list, and an empty list
     * gives an empty one. A null argument throws at the loop.
     */
    public void overwriteOffers(List<SkuDetails> detailsList) {
        this.offers=new ArrayList<>();
        for(SkuDetails details: detailsList){
            C1ConnectorInAppOffer offer = new C1ConnectorInAppOffer();
            offer.setSkuDetailsInformation(details);
            this.offers.add(offer);
        }
    }

    public void setInAppOffersDidChange(boolean inAppOffersDidChange) {
        this.inAppOffersDidChange = inAppOffersDidChange;
    }

    public void setOffers(List<C1ConnectorInAppOffer> inAppOffer) {
        this.offers=inAppOffer;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
