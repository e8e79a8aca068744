/*
 * Lists the master data fields; each constant carries one mutable value shared by all code using
 * it, null until initValue, and the last call wins.
 */
package com.prirovan.connector.sdk.model.entity;

/**
 * Master data of the user; the key sent is the lower-case constant name.
 */
public class UserMasterEntity {

    public enum Data {
        SALUTATION,
        FIRST_NAME,
        LAST_NAME,
        EMAIL,
        STREET,
        ZIP,
        CITY,
        COUNTRY,
        PHONE;

        private String mValue;

        public String getValue() {
            return mValue;
        }

        public Data initValue(String value) {
            mValue = value;
            return this;
        }
    }
}
