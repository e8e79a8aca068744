/*
 * A static helper that configures a WebView, despite the activity name. A client passed in is
 * installed as it is, and the external-link rule applies only to the default client.
 */
package com.obnomex.p4p;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Web view setup for the app's HTML content (in-app messages). */
public final class InappBrowserActivity {

    private InappBrowserActivity() {
    }

    /**
     * Enables JavaScript and DOM storage. With openLinksExternally, a tapped http(s) link opens in
     * the browser instead of the web view.
     */
    public static void setupWebView(WebView webView, WebViewClient client, final boolean openLinksExternally) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a caller's client, openLinksExternally has no effect.
        webView.setWebViewClient(client != null ? client : new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                // Returning false lets the web view load the URL itself. That covers non-http
                // schemes always, and every link when openLinksExternally is false.
                if (!openLinksExternally || !("http".equals(scheme) || "https".equals(scheme))) {
                    return false;
                }
                // FLAG_ACTIVITY_NEW_TASK lets the start work even when the view's context is not
                // an activity.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        });
    }
}
