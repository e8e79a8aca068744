/*
 * Carries an OAuth login request: provider, service id, id token, tracking id, origin, ip and
 * optional first and last names. All are set in a constructor and have no getters, and toString
 * prints every field via ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Both callers hand in the service id and then the provider's id token.
 */
public class OAuthLoginParameterInfo {
    private String provider;
    private String service_id;
    private String id_token;
    private String tracking_id;
    private String origin;
    private String ip;
    private String first_name;
    private String last_name;

    public OAuthLoginParameterInfo(String provider, String service_id, String id_token, String tracking_id, String origin, String ip) {
        // The six-argument form leaves first_name and last_name null; use the eight-argument form
        // to supply names.
        this(provider, service_id, id_token, tracking_id, origin, ip, null, null);
    }

    public OAuthLoginParameterInfo(String provider, String service_id, String id_token, String tracking_id, String origin, String ip, String first_name, String last_name) {
        this.provider = provider;
        this.service_id = service_id;
        this.id_token = id_token;
        this.tracking_id = tracking_id;
        this.origin = origin;
        this.ip = ip;
        this.first_name = first_name;
        this.last_name = last_name;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
