/*
 * Carries the values for creating a service SSO session: user id, verification token, provider id,
 * gcm token, client version, host name and a jwt flag, all set once in the constructor.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class CreateServiceSSOSessionParameterInfo {
    private String user_id;
    private String verification_token;
    private String provider_id;
    private String gcm_token;
    private String client_version;
    /**
     * Named host_name here, while the service session and service ticket classes use hostname.
     */
    private String host_name;
    private boolean jwt;

    public CreateServiceSSOSessionParameterInfo(String user_id, String verification_token, String provider_id, String gcm_token, String client_version, String host_name, boolean jwt) {
        this.user_id = user_id;
        this.verification_token = verification_token;
        this.provider_id = provider_id;
        this.gcm_token = gcm_token;
        this.client_version = client_version;
        this.host_name = host_name;
        this.jwt = jwt;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
