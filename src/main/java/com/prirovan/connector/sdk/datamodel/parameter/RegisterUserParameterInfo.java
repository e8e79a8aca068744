/*
 * Carries the values for registering a user, all set in one constructor call, with no setters or
 * getters afterwards. toString passes the whole object to ModelPrinter.printCompleteObject.
 */
package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class RegisterUserParameterInfo {
    private String login_name;
    private String password;
    private String email;
    private String first_name;
    private String last_name;
    private String gcm_token;
    private String client_version;
    /**
     * A Long rather than a long, so null can stand for no birthday given; the class checks neither
     * presence nor range.
     */
    private Long birthday;
    private String browser_user_agent;
    /**
     * Boolean rather than boolean, so null is possible besides true and false.
     */
    private Boolean subscribed;

    public RegisterUserParameterInfo(String login_name, String password, String email, String first_name, String last_name, String gcm_token, String client_version, Long birthday, String browser_user_agent, Boolean subscribed) {
        this.login_name = login_name;
        this.password = password;
        this.email = email;
        this.first_name = first_name;
        this.last_name = last_name;
        this.gcm_token = gcm_token;
        this.client_version = client_version;
        this.birthday = birthday;
        this.browser_user_agent = browser_user_agent;
        this.subscribed = subscribed;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
