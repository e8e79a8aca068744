/*
 * Turns retrieve filters into a key-to-value query map.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.model.entity.EntitlementEntity;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.HashMap;
import java.util.Map;

/**
 * Filters for reading entitlements, e.g. EntitlementEntity.Retrieve.STORE_ID.initValue("42").
 */
public class EntitlementParameterInfo {
    private final Map<String, String> queryMap = new HashMap<>();

    public EntitlementParameterInfo(EntitlementEntity.Retrieve... retrieves) {
        for (EntitlementEntity.Retrieve retrieve : retrieves) {
            // Splits at the first '=' only, so "k=v=w" gives key "k" and value "v=w". A value
            // without '=' has no second part, and indexing it throws. A repeated key keeps the
            // last value.
            String[] keyAndValue = retrieve.getValue().split("=", 2);
            queryMap.put(keyAndValue[0], keyAndValue[1]);
        }
    }

    public Map<String, String> getQueryMap() {
        return queryMap;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
