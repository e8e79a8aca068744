package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Offers as interpreted by the {@link C1Connector}.
 * <p/>
 * In the C1Connector Suite, an {@link OfferEntity} represents exactly one offer-related data record.
 */
public class OfferEntity<T extends Enum<T>> extends ManagerEntity<T> {

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }


    /**
     * Offers can be parameterized via their actual values.
     * The following offer types exist: <br />
     * <ul>
     *     <li>{@link #REFERRER}</li>
     *     <li>{@link #ORIGIN}</li>
     *     <li>{@link #MODE}</li>
     *     <li>{@link #STORE}</li>
     *     <li>{@link #DEVICE_CLASS}</li>
     *     <li>{@link #OS_TYPE}</li>
     *     <li>{@link #APP_ID}</li>
     *     <li>{@link #OWNED_OFFER_ID}</li>
     * </ul>
     * <p/>
     * An offer-type (e.g. "referrer") represents a key for the actual value (which gets set to the given instance through {@link #initValue(String)}).
     *
     */
    public enum Offer {
        REFERRER("referrer"),
        ORIGIN("origin"),
        MODE("mode"),
        STORE("store"),
        DEVICE_CLASS("device_class"),
        OS_TYPE("os_type"),
        APP_ID("app_id"),
        OWNED_OFFER_ID("owned_offer_ID");

        /**
         * The key is kept exactly as given, including the mixed case of "owned_offer_ID".
         */
        private String mValue;
        private String mValueFormatted;

        Offer(String value) {
            this.mValue = value;
        }

        public String getValue() {
            // Null until initValue has been called on this constant. The constant is a single
            // shared instance, so the latest call wins.
            return mValueFormatted;
        }

        public Offer initValue(String value) {
            // For example, MODE.initValue("trial") gives "mode=trial". The key is part of the
            // format pattern, so it must not contain '%'.
            mValueFormatted = String.format(mValue + "=%s", value);
            return this;
        }
    }

}
