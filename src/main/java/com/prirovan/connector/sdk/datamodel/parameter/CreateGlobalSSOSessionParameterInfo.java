/*
 * Carries the values for creating a global SSO session: user and provider ids, a verification
 * token, the server, the gcm token and a jwt flag. The fields are set only by the constructor, and
 * toString prints them through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class CreateGlobalSSOSessionParameterInfo {
    private String user_id;
    private String provider_id;
    private String verification_token;
    private String server;
    private String gcm_token;
    private boolean jwt;

    public CreateGlobalSSOSessionParameterInfo(String user_id, String provider_id, String verification_token, String server, String gcm_token, boolean jwt) {
        this.user_id = user_id;
        this.provider_id = provider_id;
        this.verification_token = verification_token;
        this.server = server;
        this.gcm_token = gcm_token;
        this.jwt = jwt;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
