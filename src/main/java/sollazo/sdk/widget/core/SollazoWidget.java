/*
 * Loads the widget page into a WebView supplied by the caller and intercepts every link the page
 * follows. Each link starts WISWebDocumentActivity with the link, the id and the product type
 * taken from the link's path. The Builder's three setters must run before load(), which uses the
 * activity, the web view and the region directly.
 */
package sollazo.sdk.widget.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.Backend;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;

import java.util.List;

/**
 * The brochure widget: the brochure server's widget page of a region in a web view
 * (&lt;server&gt;widget/&lt;region&gt;.html). A brochure link (&lt;server&gt;&lt;productType&gt;/&lt;id&gt;/index.html)
 * opens in WISWebDocumentActivity. The server is the system property "sollazo.server", by
 * default the P4P backend's brochures/.
 */
public class SollazoWidget {

    private static final SollazoWidget instance = new SollazoWidget();

    public static SollazoWidget getInstance() {
        return instance;
    }

    public static String getServerUrl() {
        // Read on every call, so setting the property before load() switches the server.
        return System.getProperty("sollazo.server", Backend.url("brochures/"));
    }

    public Builder builder() {
        return new Builder();
    }

    public static class Builder {
        protected Activity activity;
        protected WebView webView;
        protected String region;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setWebView(WebView webView) {
            this.webView = webView;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void load() {
            // Returning true for every navigation means the web view never follows a link itself;
            // each one becomes an activity start.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String link) {
                    List<String> path = Uri.parse(link).getPathSegments();
                    Intent intent = new Intent(activity, WISWebDocumentActivity.class);
                    intent.putExtra("brochureUrlTag", link);
                    // Example: a path ending 2/1234/index.html has segments [..., 2, 1234,
                    // index.html], so size-2 gives id 1234 and size-3 gives product type 2. Fewer
                    // segments or non-numeric parts throw.
                    intent.putExtra("identifierTag", Integer.parseInt(path.get(path.size() - 2)));
                    intent.putExtra("productTypeTag", Integer.parseInt(path.get(path.size() - 3)));
                    activity.startActivity(intent);
                    return true;
                }
            });
            // The server URL is joined directly with "widget/", so it must end in a slash for the
            // path to form.
            webView.loadUrl(getServerUrl() + "widget/" + region + ".html");
        }
    }
}
