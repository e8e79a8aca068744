/*
 * Builds the header map from a JSON object in fromJson and filters it in getActiveHeaders, which
 * returns a fresh map on each call, so callers cannot alter the stored headers.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra (analytics) headers sent with every request; a header with an empty value is inactive.
 */
public class C1ConnectorHttpHeader {
    /**
     * LinkedHashMap keeps the JSON key order, and both the stored map and the returned map
     * preserve it.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    static C1ConnectorHttpHeader fromJson(JSONObject json) throws JSONException {
        C1ConnectorHttpHeader header = new C1ConnectorHttpHeader();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            header.headers.put(key, json.getString(key));
        }
        return header;
    }

    public Map<String, String> getActiveHeaders() {
        Map<String, String> active = new LinkedHashMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Both null and empty values are left out, so {"a":"1","b":""} gives only a=1.
            if (header.getValue() != null && !header.getValue().isEmpty()) {
                active.put(header.getKey(), header.getValue());
            }
        }
        return active;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
