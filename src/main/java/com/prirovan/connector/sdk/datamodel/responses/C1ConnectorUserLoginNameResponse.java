/*
 * Exposes a login name and an alias; the class assigns neither, so both read null until filled
 * reflectively.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ConnectorUserLoginNameResponse {
    private String login_name;
    private String alias;

    public String getLogin_name() {
        return login_name;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
