/*
 * Collects string values keyed by enum constants; addParam returns the same entity for chaining
 * and replaces any earlier value for that key.
 */
package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.exception.PreferencesException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data record of the C1Connector: parameters keyed by the constants of one enum.
 */
public class Entity<T extends Enum<T>> {

    protected final Map<T, String> mParamMap = new HashMap<>();

    public Entity<T> addParam(T key, String value) {
        mParamMap.put(key, value);
        return this;
    }

    /**
     * The parameters as JSON, keyed by the lower-case constant names.
     */
    public JSONObject getParams(Class<T> keyType) throws PreferencesException {
        JSONObject params = new JSONObject();
        // Every constant of the enum is visited, set or not; an unset one maps to null, and put
        // with null drops the name, so it is absent. E.g. FIRST_NAME set to "x" yields first_name:
        // "x".
        for (T key : keyType.getEnumConstants()) {
            try {
                params.put(key.toString().toLowerCase(), mParamMap.get(key));
            } catch (JSONException e) {
                throw new PreferencesException(PreferencesException.Occasion.MANDATORY, key.toString().toLowerCase(), e);
            }
        }
        return params;
    }
}
