/*
 * Supplies the app version to web pages: getAppVersion reads it from BaseApp, and subclasses call
 * injectSessionScripts to define it as a page global.
 */
package com.obnomex.baseapp.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.baseapp.base.BaseApp;

/**
 * Web view client of the app's web pages: tells a page which app version shows it.
 */
public class DefaultWebViewClient extends WebViewClient {

    public static String getAppVersion() {
        return BaseApp.getInstance().getAppVersion();
    }

    /**
     * Sets the page's variable appVersion, read by the account pages along with the session cookies.
     */
    protected void injectSessionScripts(WebView view) {
        if (view != null) {
            // Runs asynchronously in the page's current document, so a page loaded later lacks the
            // variable unless this is called again.
            view.evaluateJavascript("var appVersion = '" + getAppVersion() + "';", null);
        }
    }
}
