/*
 * Bundles the values for assigning a purchase: user, provider, tracking id, transaction id,
 * session and a jwt flag. All fields are set once in the constructor and have no getters. toString
 * hands the whole object to ModelPrinter.printCompleteObject.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class AssignPurchaseParameterInfo {
    private String gcm_token;
    private String user_id;
    private String provider_id;
    private String tracking_id;
    private String purchase_transaction_id;
    private String session;
    private boolean jwt;

    public AssignPurchaseParameterInfo(String gcm_token, String user_id, String provider_id, String tracking_id, String purchase_transaction_id, String session, boolean jwt) {
        this.gcm_token = gcm_token;
        this.user_id = user_id;
        this.provider_id = provider_id;
        this.tracking_id = tracking_id;
        this.purchase_transaction_id = purchase_transaction_id;
        this.session = session;
        this.jwt = jwt;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
