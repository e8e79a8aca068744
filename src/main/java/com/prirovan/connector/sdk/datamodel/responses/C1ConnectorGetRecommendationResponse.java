/*
 * Exposes an array of recommendation strings; the getter returns the stored array itself, which is
 * null until filled.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorGetRecommendationResponse {
    private String[] recommendations;

    public String[] getRecommendations() {
        return recommendations;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
