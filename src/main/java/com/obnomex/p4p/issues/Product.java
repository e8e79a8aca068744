/*
 * Parses a product from JSON with fromJson. Labels is a separate holder of texts for describing
 * products, which the app supplies through IssueHandler.getProductLabels.
 */
package com.obnomex.p4p.issues;

import org.json.JSONObject;

/** A product sold for a content item; type 1 is a subscription, which has an issue list. */
public class Product {

    /**
     * Compared with getType; any other value, including the default 0, is not a subscription.
     */
    public static final int TYPE_SUBSCRIPTION = 1;

    /** Texts the app gives for describing products (single purchase, trial, subscription terms). */
    public static class Labels {
        /**
         * All fields are final and set once by the constructor, in its argument order.
         */
        public final CharSequence singlePurchase;
        public final CharSequence trialDay;
        public final CharSequence trialDays;
        public final CharSequence subscriptionDays;
        public final CharSequence subscriptionMonth;
        public final CharSequence subscriptionMonths;
        public final CharSequence subscriptionYear;

        public Labels(CharSequence singlePurchase, CharSequence trialDay, CharSequence trialDays,
                      CharSequence subscriptionDays, CharSequence subscriptionMonth,
                      CharSequence subscriptionMonths, CharSequence subscriptionYear) {
            this.singlePurchase = singlePurchase;
            this.trialDay = trialDay;
            this.trialDays = trialDays;
            this.subscriptionDays = subscriptionDays;
            this.subscriptionMonth = subscriptionMonth;
            this.subscriptionMonths = subscriptionMonths;
            this.subscriptionYear = subscriptionYear;
        }
    }

    protected String id;
    protected int type;

    public static Product fromJson(JSONObject o) throws Exception {
        Product p = new Product();
        // The id is required; getString throws a JSONException when it is missing.
        p.id = o.getString("id");
        // A missing or non-numeric type becomes 0.
        p.type = o.optInt("type", 0);
        return p;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
