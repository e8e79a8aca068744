/*
 * Carries login credentials and client details for creating a global session, all set once in the
 * constructor.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class CreateGlobalSessionParameterInfo {
    private String login_name;
    private String password;
    private String gcm_token;
    private String origin;
    private String client_version;
    private String browser_user_agent;
    /**
     * A boxed Boolean, unlike the primitive jwt flags in the other parameter classes, so it can
     * hold null.
     */
    private Boolean remember_me;

    public CreateGlobalSessionParameterInfo(String login_name, String password, String gcm_token, String origin, String client_version, String browser_user_agent, Boolean remember_me) {
        this.login_name = login_name;
        this.password = password;
        this.gcm_token = gcm_token;
        this.origin = origin;
        this.client_version = client_version;
        this.browser_user_agent = browser_user_agent;
        this.remember_me = remember_me;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
