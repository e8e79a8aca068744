/*
 * Names the opt-in filters, each pairing a fixed key with a value set at run time.
 */
package com.prirovan.connector.sdk.model.entity;

/**
 * Opt-ins (consents) of the user.
 */
public class OptInEntity {

    /**
     * Filters for reading opt-ins; the value is set through {@link #initValue(String)}.
     */
    public enum Retrieve {
        TYPE("type");

        private final String mKey;
        /**
         * Holds one value per constant, shared by all its users: the last initValue wins, and the
         * value is null before the first call.
         */
        private String mValue;

        Retrieve(String key) {
            this.mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }

        public Retrieve initValue(String value) {
            mValue = value;
            return this;
        }
    }
}
