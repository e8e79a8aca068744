/*
 * Holds a user's id, login name, email and first and last name as read-only strings. The class
 * assigns none of them, so each is null until filled reflectively; toString prints the whole
 * object through ModelPrinter.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorGetUserInfoResponse {
    private String id;
    private String login_name;
    private String email;
    private String first_name;
    private String last_name;

    public String getId() {
        return id;
    }

    public String getLogin_name() {
        return login_name;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
