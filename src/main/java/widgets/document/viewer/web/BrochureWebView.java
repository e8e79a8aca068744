/*
 * Holds the context, web view, settings and URL set through setters, then loads the URL in load().
 * When interactive, a WebViewClient turns links ending in /document.json into downloads and lets
 * every other link load normally. The setters must run before load(), which uses the web view and
 * URL directly.
 */
package widgets.document.viewer.web;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.download.DocumentDownloader;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

/**
 * Shows a brochure of the brochure server in a web view. Interactive: its download link (the
 * document's document.json) downloads the brochure for offline reading (DocumentDownloader).
 */
public class BrochureWebView {

    protected Context context;
    protected WebView webView;
    /**
     * Stored through its setter but not read by load().
     */
    protected WISDocumentBrowserConf documentBrowserConf;
    protected boolean interactive;
    protected String url;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setDocumentBrowserConf(WISDocumentBrowserConf documentBrowserConf) {
        this.documentBrowserConf = documentBrowserConf;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void load() {
        if (interactive) {
            // A non-interactive view keeps whatever client the web view already had.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String link) {
                    if (!link.endsWith("/document.json")) {
                        // false lets the web view navigate to the link itself.
                        return false;
                    }
                    // The cast requires the context to be a FragmentActivity and fails for any
                    // other context.
                    DocumentDownloader.download((FragmentActivity) context, link);
                    // true keeps the web view from opening the JSON file as a page.
                    return true;
                }
            });
        }
        webView.loadUrl(url);
    }
}
