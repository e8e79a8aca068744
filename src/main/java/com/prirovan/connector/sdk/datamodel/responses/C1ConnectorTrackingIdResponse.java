/*
 * Wraps one tracking id, fixed in the constructor and exposed through a getter; toString prints
 * the whole object through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorTrackingIdResponse {
    private String tracking_id;

    public C1ConnectorTrackingIdResponse(String tracking_id) {
        this.tracking_id = tracking_id;
    }

    public String getTracking_id() {
        return tracking_id;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
