/*
 * Hosts a WebView that shows a page picked from the string in url: a config key resolved through
 * the app config, an http or file URL loaded with extra headers, or anything else rendered as
 * inline HTML. newInstance fills url and showProgressBar before the fragment is attached.
 * onCreateView finds the views, builds the no-network dialog and then calls initWebView, which
 * sets up the WebView and chooses how to load. From then on the WebViewClient runs the page: it
 * sends every navigation through handleUrl, shows and hides the progress bar, and opens the dialog
 * on load errors. extraHeaders is static and shared by every instance.
 */
package com.obnomex.baseapp.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.consent.AppSessionHolder;
import com.obnomex.p4p.ConnectivityChecker;
import com.sourcepoint.cmplibrary.util.AuthIdUtils;

import de.tortano.epaper.android.uni.R;

import java.util.HashMap;
import java.util.Map;

public class InAppWebViewFragment extends BaseFragment {

    public final static String TAG = InAppWebViewFragment.class.getSimpleName();
    /**
     * Filled once by the static block and shared by all instances, so a change here reaches every
     * open fragment. It goes with loadUrl for http and file URLs and for http links followed in
     * handleUrl.
     */
    public static final Map<String, String> extraHeaders = new HashMap<>();
    // views
    protected WebView webView;
    protected View backButton;
    protected View errorView;
    protected View noNetworkErrorView;
    protected View progressBar;
    /**
     * Created without a title in onCreateView and shown only through showNoNetworkDialog, under a
     * fixed tag.
     */
    protected Dialogs.GenericAlertDialog noNetworkDialog;
    protected String url;
    protected View blockingProgressView;

    protected final WebChromeClient chromeClient = new WebChromeClient();
    protected final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Once the fragment is detached getActivity() would be null, so clicks are dropped.
            if (!isAdded()) {
                return;
            }
            if (v == backButton) {
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * When false, the client's page callbacks leave the progress bar as it is.
     */
    protected boolean showProgressBar = true;

    /**
     * The values are set directly on fields, not through arguments. If the system rebuilds the
     * fragment from its default constructor, url is null and initWebView loads nothing.
     */
    public static InAppWebViewFragment newInstance(String url, boolean showProgressBar) {
        InAppWebViewFragment frag = new InAppWebViewFragment();
        frag.url = url;
        frag.showProgressBar = showProgressBar;
        return frag;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps url, the HTTP credentials and the showProgressBar flag across configuration
        // changes. The views are looked up again in each onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.inapp_webview_fragment, container, false);
        webView = rootView.findViewById(R.id.inAppWebView);
        backButton = rootView.findViewById(R.id.inaAppWebViewBackBtn);
        backButton.setOnClickListener(backClickListener);
        errorView = rootView.findViewById(R.id.inAppWebViewErrorText);
        noNetworkErrorView = rootView.findViewById(R.id.inAppWebViewErrorNoNetworkText);
        progressBar = rootView.findViewById(R.id.inAppWebViewProgressBar);
        blockingProgressView = rootView.findViewById(R.id.inapp_blocking_progress_view);

        noNetworkDialog = Dialogs.GenericAlertDialog.newInstance(null);
        noNetworkDialog.setMessage(getString(R.string.errorLoadingPageInappWebViewNoNetwork));
        noNetworkDialog.setPositiveText(getString(R.string.ok_label));

        // Must run after the lookups above, because initWebView touches errorView, progressBar and
        // noNetworkErrorView.
        initWebView(savedInstanceState);
        return rootView;
    }

    protected boolean handleUrl(WebView web, String url) {
        if (web == null) {
            return false;
        }
        if (url == null) {
            return false;
        }
        try {
            Intent intent = null;
            if (url.startsWith("mailto:")) {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            } else if (url.startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            } else if (url.contains(".pdf")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else if (url.startsWith("http") || url.startsWith("https")) {
                web.loadUrl(url, extraHeaders);
                return true;
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // If no app can take the intent, startActivity throws. The exception is swallowed and
            // the method still returns true, so the WebView does not load the URL.
            startActivity(intent);
            return true;
        } catch (Exception ignored) {

        }
        return true;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (webView != null) {
            // Pairs with saveState below. When a bundle exists, initWebView skips loading, so the
            // page history comes only from here.
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    protected void initWebView(Bundle savedInstanceState) {
        try {
            errorView.setVisibility(View.INVISIBLE);
            noNetworkErrorView.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            // Both clients are set before any load, so the first page's callbacks already go
            // through webViewClient.
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(chromeClient);
            if (this.url != null && !this.url.isEmpty()) {
                if (savedInstanceState != null) {
                    // Restored state: nothing is loaded here.
                    progressBar.setVisibility(View.INVISIBLE);
                } else if (this.url.equals("imprintUrl")) {
                    // Config-key pages load without extraHeaders, without the connectivity check
                    // and without zoom settings.
                    this.url = BaseApp.getInstance().getAppData().getConfig().getParam("imprintUrl");
                    webView.loadUrl(this.url);
                } else if (this.url.equals("privacyUrl")) {
                    this.url = BaseApp.getInstance().getAppData().getConfig().getParam("privacyUrl");
                    webView.loadUrl(this.url);
                } else if (this.url.equals("termsUrl")) {
                    this.url = BaseApp.getInstance().getAppData().getConfig().getParam("termsUrl");
                    webView.loadUrl(this.url);
                } else if (this.url.equals("faqUrl")) {
                    this.url = BaseApp.getInstance().getAppData().getConfig().getParam("faqUrl");
                    webView.loadUrl(this.url);
                } else if (this.url.startsWith("http") || this.url.startsWith("file://")) {
                    if (!ConnectivityChecker.isOnline()) {
                        showNoNetworkView();
                    } else {
                        webView.getSettings().setSupportZoom(true);
                        webView.getSettings().setBuiltInZoomControls(true);
                        webView.getSettings().setDisplayZoomControls(false);
                        webView.loadUrl(this.url, extraHeaders);
                    }
                } else {
                    // Any other non-empty string is treated as HTML markup. For example,
                    // "<p>Hi</p>" is rendered as it is.
                    webView.loadData(this.url, "text/html; charset=utf-8", "utf-8");
                }
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    protected WebViewClient webViewClient = new DefaultWebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (showProgressBar) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Before each page renders, the auth id of the current app session is set on the view
            // through AuthIdUtils.
            AuthIdUtils.setAuthId(AppSessionHolder.getInstance().getAuthId(), view);
            if (showProgressBar) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null && request.getUrl() != null) {
                // Both shouldOverrideUrlLoading overloads end in handleUrl. A request without a
                // URL returns false, so the WebView loads it normally.
                return handleUrl(view, request.getUrl().toString());
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                              String realm) {
            // Uses the credentials in httpUser and httpPassword. Nothing in this class assigns
            // them.
            handler.proceed(httpUser, httpPassword);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error reported here hides the progress bar and opens the no-network dialog.
            showNoNetworkDialog();
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view,
                                                                         WebResourceRequest request) {
            // Adds the same fixed header that extraHeaders carries to the request's header map,
            // then defers to the default handling.
            request.getRequestHeaders().put("X-HCF-Service", "Checkpoint");
            return super.shouldInterceptRequest(view, request);
        }

        ;
    };

    protected String httpUser;
    protected String httpPassword;

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    static {
        // Runs once when the class loads, before any instance exists.
        extraHeaders.put("X-HCF-Service", "Checkpoint");
    }

    protected void setBlockingProgressVisible(boolean visible) {
        if (isAdded()) {
            if (blockingProgressView != null) {
                // Null-checked because the layout may not contain this view.
                blockingProgressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    protected void showNoNetworkDialog() {
        try {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            // The tag lookup stops repeated load errors from stacking several dialogs. Exceptions
            // thrown by show are swallowed.
            if (getChildFragmentManager().findFragmentByTag("no_network_dialog") == null) {
                noNetworkDialog.show(getChildFragmentManager(), "no_network_dialog");
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Used by initWebView when the device is offline before the first http or file load. It swaps
     * the WebView for the no-network text.
     */
    protected void showNoNetworkView() {
        if (!isAdded()) {
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        noNetworkErrorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }
}
