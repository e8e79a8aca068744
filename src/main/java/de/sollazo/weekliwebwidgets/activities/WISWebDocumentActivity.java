/*
 * Shows one document in the layout's web view, either from a local download through a viewer
 * chosen by type or by loading its URL in a configured web view. The URL, numeric identifier,
 * product type and browser configuration come from intent extras on first creation and from the
 * saved state after recreation, using the same keys that onSaveInstanceState writes. The
 * identifier is looked up among the documents downloaded for the product type's context, and the
 * local viewer is used only when it is found and offline mode is on.
 */
package de.sollazo.weekliwebwidgets.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import core.product.util.ProductTypeUtils;

import de.tortano.epaper.android.uni.R;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;

import widgets.document.viewer.offline.BrochureViewer;
import widgets.document.viewer.offline.CatalogViewer;
import widgets.document.viewer.offline.DownloadStore;
import widgets.document.viewer.web.BrochureWebView;

import java.util.HashMap;

public class WISWebDocumentActivity extends AppCompatActivity {

    private String brochureUrl;

    private int identifier;

    private int productType;

    private WISDocumentBrowserConf documentBrowserConf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_brochure_view);

        // A null bundle means a fresh start, so the values come from the launching intent; missing
        // numeric extras become 0, the same default getInt gives on restore.
        if (savedInstanceState == null) {
            brochureUrl = getIntent().getStringExtra("brochureUrlTag");
            identifier = getIntent().getIntExtra("identifierTag", 0);
            productType = getIntent().getIntExtra("productTypeTag", 0);
            documentBrowserConf = getIntent().getParcelableExtra("documentBrowserConf");
        } else {
            brochureUrl = savedInstanceState.getString("brochureUrlTag");
            identifier = savedInstanceState.getInt("identifierTag");
            productType = savedInstanceState.getInt("productTypeTag");
            documentBrowserConf = savedInstanceState.getParcelable("documentBrowserConf");
        }

        String contextId = ProductTypeUtils.getContextId(productType);

        HashMap<Integer, String> locallyDownloadedMap =
                DownloadStore.getDownloadedDocuments(this, contextId);

        // Without a configuration the activity stays online and always loads the URL.
        boolean offlineMode = false;
        if(documentBrowserConf != null) {
            offlineMode = documentBrowserConf.isOfflineMode();
        }

        if (locallyDownloadedMap.containsKey(identifier) && offlineMode) {
            // The type is derived back from the context id rather than taken from productType; a
            // result other than 1 or 2 matches no case and leaves the web view without content.
            int brochureProductType = ProductTypeUtils.getProductType(contextId);

            // Locally stored documents are shown by the viewer that fits their type
            switch (brochureProductType) {
                case 1:
                    CatalogViewer.getInstance().show(this, (WebView) findViewById(R.id.wvBrochureView), identifier);
                    break;
                case 2:
                    BrochureViewer.getInstance().show(this, (WebView) findViewById(R.id.wvBrochureView), identifier);
                    break;
            }
        } else {
            // All settings, including the URL, are applied before load is called.
            BrochureWebView brochureWebView = new BrochureWebView();
            brochureWebView.setContext(this);
            brochureWebView.setWebView((WebView) findViewById(R.id.wvBrochureView));
            brochureWebView.setDocumentBrowserConf(documentBrowserConf);
            brochureWebView.setInteractive(true);
            brochureWebView.setUrl(brochureUrl);
            brochureWebView.load();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null values are left out of the bundle, so restoring reads them back as null.
        if (brochureUrl != null) {
            outState.putString("brochureUrlTag", brochureUrl);
        }
        outState.putInt("identifierTag", identifier);
        outState.putInt("productTypeTag", productType);
        if (documentBrowserConf != null) {
            outState.putParcelable("documentBrowserConf", documentBrowserConf);
        }
        super.onSaveInstanceState(outState);
    }

}
