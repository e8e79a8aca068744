/*
 * Exposes an enabled flag and a webview redirect URI; the class assigns neither, so they read
 * false and null until filled reflectively.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class C1ValidateCockpitConfigurationResponse {
    private boolean enabled;
    private String webview_redirect_uri;

    public boolean isEnabled() {
        return enabled;
    }

    public String getWebview_redirect_uri() {
        return webview_redirect_uri;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
