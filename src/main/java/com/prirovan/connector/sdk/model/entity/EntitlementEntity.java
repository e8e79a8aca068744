package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Entitlements as interpreted by the {@link C1Connector}.
 * <p/>
 * An entitlement describes who is entitled to what.
 */
public class EntitlementEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
     * Retrievals can be parameterized via string.
     * The following retrieve types exist: <br />
     * <ul>
     *     <li>{@link #STORE_ID}</li>
     * </ul>
     * <p/>
     * A retrieve type is the key for the value set through {@link #initValue(String)}.
     */
    public enum Retrieve {
        STORE_ID("store_id");

        private String mKey;
        private String mValue;

        Retrieve(String key) {
            this.mKey = key;
        }

        public String getValue() {
            return mValue;
        }

        public Retrieve initValue(String id) {
            // Yields "store_id=<id>", e.g. initValue("42") gives "store_id=42" and a null id gives
            // "store_id=null". The key is part of the format pattern, so it must not contain '%'.
            mValue = String.format(mKey + "=%s", id);
            return this;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

}
