/*
 * Shows an online page in the app's web view fragment, loading it with an extra request header,
 * identity cookies and session scripts. It also answers the page's login, purchase, error,
 * progress, dismiss and reload events that arrive over the EventBus. initWebView configures the
 * WebView on each view creation, but loads the URL only on a fresh start with a connection.
 * OnlineWebViewClient re-injects cookies and a tracking id at every page start and sends link
 * clicks to handleUrl, which keeps http links in this WebView with the same header. When several
 * instances are resumed together, isTopPage lets only the visible topmost one act, and lastError
 * with errorDialog decides where the user goes after an error.
 */
package com.obnomex.baseapp.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.connector.AdViewCache;
import com.obnomex.baseapp.consent.AppSessionHolder;
import com.obnomex.baseapp.events.BlockingProgressEvent;
import com.obnomex.baseapp.events.DismissEvent;
import com.obnomex.baseapp.events.ErrorEvent;
import com.obnomex.baseapp.events.NavigateEvent;
import com.obnomex.baseapp.events.ReloadEvent;
import com.obnomex.baseapp.events.SsoTaskFinishedEvent;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.baseapp.util.WebHelper;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.ConnectivityChecker;
import com.obnomex.p4p.model.AccessCheck;
import com.sourcepoint.cmplibrary.util.AuthIdUtils;

import de.tortano.epaper.android.uni.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class InAppOnlineFragment extends InAppWebViewFragment {

    public static final String TAG = InAppOnlineFragment.class.getSimpleName();
    /**
     * Static and shared by all instances; it is sent with the first load and with every http link
     * that handleUrl loads.
     */
    protected static final Map<String,String> onlineHeaders = new HashMap<>();
    protected JsBridge jsBridge;

    static {
        onlineHeaders.put("X-TSP-Context", "app");
    }

    /**
     * Set once any event is handled by this page.
     */
    final protected AtomicBoolean eventsReceived = new AtomicBoolean(false);
    /**
     * False from onPageStarted until onPageFinished, and true once a page has finished loading.
     */
    final protected AtomicBoolean pageLoaded = new AtomicBoolean(false);

    protected Dialogs.GenericAlertDialog errorDialog;

    protected ErrorEvent lastError;

    public static InAppOnlineFragment newInstance(String url, boolean showProgressBar) {
        InAppOnlineFragment fragment = new InAppOnlineFragment();
        fragment.url = url;
        fragment.showProgressBar = showProgressBar;

        return fragment;
    }

    @Override
    protected void initWebView(Bundle savedInstanceState) {
        try {
            webViewClient = new OnlineWebViewClient();

            // The error dialog and JavaScript bridge are created only when there is no saved
            // state.
            if(savedInstanceState == null) {
                errorDialog = Dialogs.GenericAlertDialog.newInstance(errorDialogListener);
                errorDialog.setPositiveText(getString(R.string.ok_label));
                jsBridge = new JsBridge();
            }

            errorView.setVisibility(View.INVISIBLE);
            noNetworkErrorView.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);

            httpUser = "AppAccess";
            httpPassword = "YOUR_HTTP_AUTH_PASSWORD";

            try {
                // Takes the system's agent string; if reading or applying it throws, a fixed
                // mobile browser string is used instead.
                webView.getSettings().setUserAgentString(System.getProperty("http.agent"));
            }
            catch(Exception e) {
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Mobile Safari/537.36");
            }

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(chromeClient);
            // Makes jsBridge reachable from the page's JavaScript under the name appInterface.
            webView.addJavascriptInterface(jsBridge, "appInterface");

            webView.getSettings().setAllowFileAccess(true);
            if(url != null && !url.isEmpty()) {
                // With saved state the URL is not loaded again here.
                if(savedInstanceState != null)
                    return;

                // Offline, the no-network view is shown instead of starting a load.
                if(!ConnectivityChecker.isConnected())
                    showNoNetworkView();
                else
                    webView.loadUrl(url, onlineHeaders);
            }
        }
        catch(Exception e) {

        }
    }

    /**
     * Events
     */

    final protected EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(String eventName, Object eventData) {
            if(!isAdded())
                return false;
            // Every resumed instance receives each event, so those not on top report it as handled
            // without acting.
            if(!isTopPage())
                return true; // the page on top handles it

            eventsReceived.set(true);

            if("evSSOTaskFinished".equalsIgnoreCase(eventName)) {
                if(eventData instanceof SsoTaskFinishedEvent) {
                    SsoTaskFinishedEvent taskResult = (SsoTaskFinishedEvent) eventData;
                    // Only a FAILED_TO_CHECK result is passed to the page, as the response JSON
                    // given to appWidget.loginResponse; other results are consumed silently.
                    if (taskResult.getResult() != AccessCheck.Result.FAILED_TO_CHECK)
                        return true;

                    String script = "javascript:appWidget.loginResponse(" + taskResult.getResponse().getJsonString() + ")";

                    webView.loadUrl(script);
                }
            }
            else if("evSSOGPPurchaseSuccess".equalsIgnoreCase(eventName))
            {
                MainActivity mainActivity = getMainActivity();
                // If the boarding fragment is present, the user goes to the online home after a
                // purchase; otherwise to the kiosk home.
                boolean wasBoarding = false;
                if (!mainActivity.isFinishing()) {
                    try {
                        if(mainActivity.getSupportFragmentManager()
                                .findFragmentByTag(BoardingViewFragment.TAG) != null)
                            wasBoarding = true;
                    } catch (Exception e) { }
                }

                if(wasBoarding)
                    EventBus.post(NavigateEvent.EVENT_NAME, new NavigateEvent(Section.ONLINE_HOME));
                else
                    EventBus.post(NavigateEvent.EVENT_NAME, new NavigateEvent(Section.KIOSK_HOME));
            }
            else if(ErrorEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                ErrorEvent errorEvent = (ErrorEvent) eventData;
                lastError = errorEvent;

                // With neither message text nor resource id, no dialog appears: the user goes to
                // the redirect URL if one exists, otherwise back. Otherwise text wins over the
                // resource id.
                if(errorEvent.getMessage().isEmpty()) {
                    if(errorEvent.getMessageResId() == 0)
                    {
                        if(errorEvent.getRedirectUrl() != null)
                            EventBus.post(NavigateEvent.EVENT_NAME, new NavigateEvent(errorEvent.getRedirectUrl()));
                        else
                            getActivity().onBackPressed();
                        return true;
                    }
                }

                String message = errorEvent.getMessage();
                if(message.isEmpty())
                    message = getString(errorEvent.getMessageResId());

                try {
                    errorDialog.setMessage(message);
                    // The tag check keeps a second error from stacking another copy of the dialog.
                    if(getChildFragmentManager().findFragmentByTag("no_network_dialog") == null)
                        errorDialog.show(getChildFragmentManager(), "no_network_dialog");
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            else if(BlockingProgressEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                setBlockingProgressVisible(true);
            }
            else if(DismissEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                // Hides the blocking progress first, then closes the page through a back press
                // only if the event asks for it.
                DismissEvent dismissEvent = (DismissEvent) eventData;
                setBlockingProgressVisible(false);

                if(dismissEvent.shouldClose())
                {
                    getActivity().onBackPressed();
                }
            }
            else if(ReloadEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                if(webView != null)
                    webView.reload();
            }

            return true; //consumed
        }
    };

    /** The page that the pages' events are for: the last one added that shows (the sections' pages stay resumed under the others). */
    protected boolean isTopPage() {
        // Scans from the last added fragment backwards, and the first InAppOnlineFragment whose
        // view is shown decides. With shown pages A at index 1 and B at index 3, B is on top and A
        // returns false.
        List<Fragment> fragments = getParentFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof InAppOnlineFragment && fragment.getView() != null && fragment.getView().isShown())
                return fragment == this;
        }
        return false;
    }

    final protected DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(!isAdded())
                return;
            try {
                // Pressing OK follows the last error's redirect URL, or goes back when there is no
                // error or no redirect.
                if(lastError != null && lastError.getRedirectUrl() != null)
                    EventBus.post(NavigateEvent.EVENT_NAME, new NavigateEvent(lastError.getRedirectUrl()));
                else
                    getActivity().onBackPressed();
            }
            catch(Exception e){}
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and removed only in onDestroy.
        EventBus.register("evSSOTaskFinished", eventListener);
        EventBus.register("evSSOGPPurchaseSuccess", eventListener);
        EventBus.register(ErrorEvent.EVENT_NAME, eventListener);
        EventBus.register(BlockingProgressEvent.EVENT_NAME, eventListener);
        EventBus.register(DismissEvent.EVENT_NAME, eventListener);
        EventBus.register(ReloadEvent.EVENT_NAME, eventListener);
    }

    @Override
    public void onDestroy() {
        // Off the bus, which would otherwise keep the fragment.
        EventBus.unsubscribe(eventListener);
        super.onDestroy();
    }

    @Override
    protected boolean handleUrl(WebView view, String url) {
        if(view == null || url == null)
            return false;
        try {


            // Google's OAuth page is never loaded in the WebView; the native Google login starts
            // instead.
            if(url.contains("accounts.google.com/o/oauth2")) {
                UserAccount.INSTANCE.launchGoogleLogin(getActivity());
            }
            else if(!url.startsWith("http"))
                return super.handleUrl(view, url); // mail, phone and other apps' links
            else
                webView.loadUrl(url, onlineHeaders);
        }
        catch(Exception e){}

        // True tells the WebView not to load the URL itself, since it has been handled here; only
        // links handed to super return its own result.
        return true;
    }

    protected class OnlineWebViewClient extends DefaultWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(showProgressBar)
                progressBar.setVisibility(View.INVISIBLE);

            // Set after the base handling and the progress bar update.
            pageLoaded.set(true);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoaded.set(false);

            // The auth id and session scripts are applied before the cookies, at the start of
            // every page load.
            AuthIdUtils.setAuthId(AppSessionHolder.getInstance().getAuthId(), view);
            injectSessionScripts(view);

            try {
                WebHelper.injectCookie("creid", AdViewCache.getInstance().getTrackingId(), view);
                UserAccount account = UserAccount.INSTANCE;
                if(account.isLoggedIn())
                {
                    String sessionToken = account.getSessionToken();
                    // An empty account token falls back to the global session token, and the
                    // cookie is set only if a non-empty token remains.
                    if(sessionToken.isEmpty())
                        sessionToken = AdViewCache.getInstance().getSessionInfo().getGlobalSessionToken();

                    if(sessionToken != null && !sessionToken.isEmpty())
                        WebHelper.injectCookie("cresid", sessionToken, view);

                    String webSessionId = account.getWebSessionId();
                    // An empty web session id falls back to the profile's user id.
                    if(webSessionId.isEmpty())
                        webSessionId = account.getProfile().getUserId();

                    WebHelper.injectCookie("cresid_tsp-web", webSessionId, view);
                }
            }
            catch(Exception e){}

            if(showProgressBar)
                progressBar.setVisibility(View.VISIBLE);

            if(view != null) {
                String trackingId = AdViewCache.getInstance().getTrackingId();
                // The tracking id becomes a page-level JavaScript variable through a javascript:
                // URL, and only when it is non-empty.
                if(!trackingId.isEmpty())
                    view.loadUrl("javascript: var trackingId = '" + trackingId + "';");
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error reported through this callback shows the no-network dialog.
                showNoNetworkDialog();
            }
            catch(Exception e) {}
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Answers every HTTP auth challenge with the credentials set in initWebView, whatever
            // the host or realm.
            handler.proceed(httpUser, httpPassword);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route to handleUrl; a missing request or URL returns false and lets
            // the WebView load it normally.
            if(request != null && request.getUrl() != null)
                return handleUrl(view, request.getUrl().toString());
            else
                return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }
    }

}
