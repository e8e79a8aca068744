/*
 * Writes one cookie for the URL the given web view currently reports, enabling cookie acceptance
 * first so the cookie is stored.
 */
package com.obnomex.baseapp.util;

import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * Cookies for the pages shown in the app's web views.
 */
public class WebHelper {

    /**
     * Sets the cookie name=value for the address the web view is loading.
     */
    public static void injectCookie(String name, String value, WebView view) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(view.getUrl(), name + "=" + value);
    }
}
