/*
 * Holds the session id, service id, gcm token, server and hostname for requesting a service
 * ticket. All are fixed at construction and have no getters; toString prints them through
 * ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class CreateServiceTicketParameterInfo {
    private String session_id;
    private String service_id;
    private String gcm_token;
    private String server;
    private String hostname;

    public CreateServiceTicketParameterInfo(String session_id, String service_id, String gcm_token, String server, String hostname) {
        this.session_id = session_id;
        this.service_id = service_id;
        this.gcm_token = gcm_token;
        this.server = server;
        this.hostname = hostname;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
