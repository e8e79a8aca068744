/*
 * Exposes one service ticket string, null until filled from outside, since the class never assigns
 * it.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorGetServiceTicketResponse {
    private String service_ticket;

    public String getService_ticket() {
        return service_ticket;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
