package com.prirovan.connector.sdk.model.entity;

import android.text.TextUtils;

import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trackings as interpreted by the {@link C1Connector}.
 * <p/>
 * In the C1Connector Suite, a {@link TrackEntity} represents the data container for tracking parameters.
 *
 */
public class TrackEntity<T extends Enum<T>> extends Entity<T> {

    /**
     * Sent as "appid" by getParams. It stays "" unless getParams(Class, String) has set it, and a
     * value set there persists for later calls.
     */
    private String appId = "";

    /**
     * Parameters of a tracking event. Mandatory ones must be set before the parameters are built.
     * <p/>
     * _u -> url
     * _r -> referrer
     * url -> teaser url
     * appid -> app id of the connector
     * <p/>
     * latitude and longitude are sent as integers
     */
    public enum Event {
        /**
         * true marks keys that getParams requires in the parameter map. Constants are checked in
         * declaration order, so the first missing mandatory one is the one reported.
         */
        URL(true),
        REFERRER(false),
        ACTION(true),
        ORIGIN(true),
        CONTENT_ID(true),
        CMS_ID(true),
        DOC_TYPE(true),
        CHANNEL(true),
        SUBCHANNEL(false),
        SUBSUBCHANNEL(false),
        HEADING(false),
        KICKER(false),
        KID(false),
        WID(false),
        CONVERSION(false),
        ENTITLEMENT(false),
        ENTITLEMENTID(false),
        ADSTATE(false),
        ACCESSTYPE(false),
        SITE(false),
        TAG(false),
        SESSION_ID(false),
        LATITUDE(false),
        LONGITUDE(false),
        ELEMENTID(false),
        STOREID(false),
        ABTESTID(false),
        ABTESTVARIANTID(false),
        PAYMENTTYPE(false),
        GLOBALVARIANT(false),
        LENGTH(false),
        AUTOPLAY(false),
        POSITION(false),
        OFFERIDS(false),
        VARIANTIDS(false),
        DISRUPTERIDS(false),
        BUTTON(false),
        ERRORIDS(false),
        LOGINTYPE(false),
        OFFERID(false),
        PATH(false),
        POSITION_X(false),
        POSITION_Y(false),
        STORE(false),
        TEASER_URL(false),
        VARIANTID(false),
        VOUCHERCODE(false);

        /**
         * Each constant is a single instance, so this value is shared by every caller and replaced
         * by each initValue call.
         */
        private String mValue;

        private boolean mMandatory;

        Event(boolean mandatory) {
            this.mMandatory = mandatory;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Sets the enum's value.
         *
         * @param value The event-value.
         * @return {@link Event}
         */
        public Event initValue(String value) {
            this.mValue = value;
            return this;
        }

        /**
         * Checks if the enum's value needs to be set before sending an event.
         *
         * @return True if mandatory, otherwise false.
         */
        public boolean isMandatory() {
            return mMandatory;
        }

        /**
         * Sets the enum's value.
         *
         * @param value The event-value.
         * @return {@link Event}
         */
        public Event initValue(double value) {

            // Only LATITUDE and LONGITUDE are scaled; any other constant stores the decimal text,
            // e.g. 2.5 gives "2.5". The (int) cast truncates toward zero, e.g. 52.520008 gives
            // 525200 and -13.40495 gives -134049.
            if (this != LONGITUDE && this != LATITUDE) {
                return initValue(String.valueOf(value));
            } else {
                // Coordinates are sent as integers scaled by 10^4, truncating further decimal places
                mValue = String.valueOf((int) (value * 10000.0));
            }

            return this;
        }

        /**
         * Sets the enum's value.
         *
         * @param value The event-value.
         * @return {@link Event}
         */
        public Event initValue(boolean value) {
            return initValue(String.valueOf(value));
        }

        /**
         * Sets the enum's value.
         *
         * @param value The event-value.
         * @return {@link Event}
         */
        public Event initValue(int value) {
            return initValue(String.valueOf(value));
        }

        /**
         * Sets the enum's value.
         *
         * @param value The event-value.
         * @return {@link Event}
         */
        public Event initValue(List<String> value) {
            // Joins with commas and no spaces, e.g. ["a", "b"] gives "a,b"; an empty list gives
            // "".
            return initValue(TextUtils.join(",", value));
        }

        /**
         * Sets the enum's value.
         *
         * @param value The event-value.
         * @return {@link Event}
         */
        public Event initValue(Action value) {
            // Only ACTION takes an Action; on any other constant the call leaves the value
            // unchanged.
            if (this == ACTION) {
                mValue = value.getValue();
            }
            return this;
        }

        /**
         * Sets the enum's value.
         *
         * @param value The event-value.
         * @return {@link Event}
         */
        public Event initValue(Entitlement value) {
            // Only ENTITLEMENT takes an Entitlement; other constants are left unchanged.
            if (this == ENTITLEMENT) {
                mValue = value.getValue();
            }
            return this;
        }

        /**
         * Sets the enum's value.
         *
         * @param value The event-value.
         * @return {@link Event}
         */
        public Event initValue(PaymentType value) {
            // Only PAYMENTTYPE takes a PaymentType; other constants are left unchanged.
            if (this == PAYMENTTYPE) {
                mValue = value.getValue();
            }
            return this;
        }
    }


    /**
     * Entitlement
     */
    public enum Entitlement {
        FREE("free"),
        PAID("paid"),
        METERED("metered");

        private String value;

        Entitlement(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Action of the user or client
     */
    public enum Action {
        APP_START("app_start"),
        APP_STOP("app_stop"),
        APP_FOREGROUND("app_foreground"),
        APP_BACKGROUND("app_background"),
        /**
         * The value sent can differ from the constant name, e.g. PAGE_VIEW is sent as "pageview".
         */
        PAGE_VIEW("pageview"),
        PAGE_COMPLETE("pagecomplete"),
        VIDEO_START("videostart"),
        VIDEO_CONTENT_START("videocontentstart"),
        VIDEO_END("videoend"),
        VIDEO_POSITION("videoposition"),
        REGISTRATION_PAGE_SUBMIT("registrationpagesubmit"),
        REGISTRATION_PAGE_LOGIN("registrationpagelogin"),
        LOGIN_PAGE_SUBMIT("loginpagesubmit"),
        LOGIN_PAGE_EXTERNAL_LOGIN("loginpageexternallogin"),
        OFFER_PAGE_SUBMIT("offerpagesubmit"),
        PAYWALL_BUY("paywallbuy"),
        PAYWALL_VOUCHER_SUBMIT("paywallvouchersubmit"),
        PAYWALL_VOUCHER_ERROR("paywallvouchererror"),
        PAYWALL_USER_PRINT_SUBSCRIPTION("paywalluseprintsubscription"),
        PAYWALL_PRINT_SUBSCRIPTION_SUBMIT("paywallprintsubscriptionsubmit"),
        PAYWALL_BANK_CONNECTION("paywallbankconnection"),
        PAYWALL_BANK_CONNECTION_SUBMIT("paywallbankconnectionsubmit"),
        TEASER_CLICK("teaser_click"),
        PURCHASE_COMPLETE("purchasecomplete"),
        AD_CLICK("adclick"),
        AD_IMPRESSION("adimpression");

        private String value;

        Action(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PaymentType {
        BANK_TRANSFER("bank_transfer"),
        SEPA_DEBIT("sepa_debit"),
        ACCOUNT_DEBIT("account_debit"),
        CREDIT_CARD("credit_card"),
        INVOICE_EMAIL("invoice_email");

        private String value;

        PaymentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Stream status values.
     */
    public enum StreamStatus {
        ACTIVE("active"),
        CREATED("created"),
        INACTIVE("inactive"),
        UNKNOWN_DEVICE("unknown_device"),
        UNKNOWN("unknown");

        private String value;

        StreamStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }

    private String mTrackingId;
    private String mStatus;
    private String mInfo;
    private String mType;
    private Long mCount;
    private Long mMaxCount;
    private String mTemplateId;
    private String mTemplateSet;
    private JSONArray mProductIds;
    private String mUserStatus;

    /**
     * @see Entity#getParams(Class)
     */
    public JSONObject getParams(Class<T> actionType, String appId) throws PreferencesException {
        // Stored in the field, so later calls to getParams(Class) also send this appId.
        this.appId = appId;

        return getParams(actionType);
    }

    public Long getCount() {
        return mCount;
    }

    public void setCount(Long count) {
        mCount = count;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public Long getMaxCount() {
        return mMaxCount;
    }

    public void setMaxCount(Long maxCount) {
        mMaxCount = maxCount;
    }

    public JSONArray getProductIds() {
        return mProductIds;
    }

    public void setProductIds(JSONArray productIds) {
        mProductIds = productIds;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getTemplateId() {
        return mTemplateId;
    }

    public void setTemplateId(String templateId) {
        mTemplateId = templateId;
    }

    public String getTemplateSet() {
        return mTemplateSet;
    }

    public void setTemplateSet(String templateSet) {
        mTemplateSet = templateSet;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public void setTrackingId(String trackingId) {
        mTrackingId = trackingId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public JSONObject getParams(Class<T> actionType) throws PreferencesException {
        JSONObject params = new JSONObject();

        // Build the JSON object manually in order to name the values as we want them in our final JSON object
        for (Event key : Event.values()) {

            // Only the presence of the key is checked. A mandatory key mapped to null passes here
            // and is then dropped from the output by put.
            if (key.isMandatory() && !mParamMap.containsKey(key)) {
                throw new PreferencesException(PreferencesException.Occasion.MANDATORY, key.toString().toLowerCase(), null);
            }

            try {
                // Keys are the lowercase constant names, e.g. CONTENT_ID becomes "content_id". The
                // three keys renamed below are the exceptions.
                String paramKey = key.toString().toLowerCase();

                if (key.equals(Event.URL)) {
                    paramKey = "_u";
                }

                if (key.equals(Event.REFERRER)) {
                    paramKey = "_r";
                }

                if (key.equals(Event.TEASER_URL)) {
                    paramKey = "url";
                }

                // Latitude and longitude are sent as int values
                if (key.equals(Event.LATITUDE) || key.equals(Event.LONGITUDE)) {

                    // Only sent if set; unparsable values are sent as 0
                    if (!TextUtils.isEmpty(mParamMap.get(key))) {

                        try {
                            // A value set through initValue(String), such as "52.52", does not
                            // parse and is sent as 0. Text produced by initValue(double) always
                            // parses.
                            params.put(paramKey, Integer.parseInt(mParamMap.get(key)));
                        } catch (NumberFormatException e) {
                            params.put(paramKey, 0);
                        }
                    }
                } else {
                    // Unset keys give null, and put with a null value removes the mapping, so
                    // optional keys that were never set are left out.
                    params.put(paramKey, mParamMap.get(key));
                }
            } catch (JSONException e) {
                // Any JSONException from put is reported with the MANDATORY occasion and the key's
                // lowercase name.
                throw new PreferencesException(PreferencesException.Occasion.MANDATORY, key.toString().toLowerCase(), null);
            }
        }

        // pull the real appId into the params
        try {
            // Added after the loop, so it is present even when every optional key is absent.
            params.put("appid", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    public String getUserStatus() {
        return mUserStatus;
    }

    public void setUserStatus(String userStatus) {
        mUserStatus = userStatus;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
