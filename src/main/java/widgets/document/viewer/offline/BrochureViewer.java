/*
 * Finds the document folder for its product type through DownloadStore and points the WebView at
 * the local index.html. CatalogViewer reuses this logic with a different product type.
 */
package widgets.document.viewer.offline;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import core.product.util.ProductTypeUtils;

import java.io.File;

/** Shows a downloaded brochure: its index.html from the download folder in the web view. */
public class BrochureViewer {

    /**
     * Product type 2, matching the brochure listing in BrochureManager.
     */
    private static final BrochureViewer instance = new BrochureViewer(2);

    protected final int productType;

    protected BrochureViewer(int productType) {
        this.productType = productType;
    }

    public static BrochureViewer getInstance() {
        return instance;
    }

    public void show(Context context, WebView webView, int identifier) {
        File dir = DownloadStore.getDocumentDir(context, ProductTypeUtils.getContextId(productType), identifier);
        // Enabled before loading, since the URL below is a file URL.
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(Uri.fromFile(new File(dir, "index.html")).toString());
    }
}
