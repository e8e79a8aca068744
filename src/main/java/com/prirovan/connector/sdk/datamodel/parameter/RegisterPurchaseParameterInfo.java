/*
 * Holds the values for registering one purchase, set once through the constructor and changed by
 * no method afterwards, since the class has no setters. The only way out is toString, which hands
 * the whole object to ModelPrinter.printCompleteObject.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class RegisterPurchaseParameterInfo {
    private String tracking_id;
    private String product_id;
    private String receipt;
    private String origin_currency;
    private String app_id;
    private String origin_price;
    private String gcm_token;
    private String user_id;
    private String purchase_token;
    /**
     * A primitive boolean, so it is always true or false, unlike the String fields above, which
     * may be null.
     */
    private boolean jwt;

    public RegisterPurchaseParameterInfo(String tracking_id, String product_id, String receipt, String origin_currency, String app_id, String origin_price, String gcm_token, String user_id, String purchase_token, boolean jwt) {
        this.tracking_id = tracking_id;
        this.product_id = product_id;
        this.receipt = receipt;
        this.origin_currency = origin_currency;
        this.app_id = app_id;
        this.origin_price = origin_price;
        this.gcm_token = gcm_token;
        this.user_id = user_id;
        this.purchase_token = purchase_token;
        this.jwt = jwt;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
