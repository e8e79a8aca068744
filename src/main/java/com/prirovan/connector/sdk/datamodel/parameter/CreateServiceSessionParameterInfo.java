/*
 * Holds the values for creating a service session. Beyond the service id and ticket, it carries
 * the gcm token, server and hostname, all set only in the constructor. toString prints them
 * through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Its first two values are the service id and the service ticket that C1Connector.createServiceSession hands in.
 */
public class CreateServiceSessionParameterInfo {
    private String service_id;
    private String service_ticket;
    private String gcm_token;
    private String server;
    private String hostname;

    public CreateServiceSessionParameterInfo(String service_id, String service_ticket, String gcm_token, String server, String hostname) {
        this.service_id = service_id;
        this.service_ticket = service_ticket;
        this.gcm_token = gcm_token;
        this.server = server;
        this.hostname = hostname;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
