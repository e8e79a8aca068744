/*
 * Exposes calls to page JavaScript, and only the methods marked JavascriptInterface are reachable
 * from the page. Most calls wrap their arguments in an event object and post it on the bus under
 * that event's name, so the work happens in listeners. auth() instead hands the page's payload to
 * the connector's session handler and posts the outcome as an SsoTaskFinishedEvent. logout() calls
 * the user account directly.
 */
package com.obnomex.baseapp.view;

import android.webkit.JavascriptInterface;

import com.obnomex.baseapp.connector.AdViewCache;
import com.obnomex.baseapp.content.ShareData;
import com.obnomex.baseapp.events.AccessRefreshEvent;
import com.obnomex.baseapp.events.BlockingProgressEvent;
import com.obnomex.baseapp.events.DismissEvent;
import com.obnomex.baseapp.events.ErrorEvent;
import com.obnomex.baseapp.events.InAppWebViewRequestEvent;
import com.obnomex.baseapp.events.LogoutRequestEvent;
import com.obnomex.baseapp.events.MenuSectionSelectedEvent;
import com.obnomex.baseapp.events.NavigateEvent;
import com.obnomex.baseapp.events.OpenCustomTabEvent;
import com.obnomex.baseapp.events.OpenUrlEvent;
import com.obnomex.baseapp.events.OverlayStateEvent;
import com.obnomex.baseapp.events.PopupEvent;
import com.obnomex.baseapp.events.PurchaseRequestEvent;
import com.obnomex.baseapp.events.ReloadEvent;
import com.obnomex.baseapp.events.SsoTaskFinishedEvent;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.AccessCheck;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.web.C1ConnectorServiceSessionMessageHandler;

import org.json.JSONObject;

/**
 * The app's side of the account pages (JavaScript object "appInterface" in InAppOnlineFragment). The pages
 * call it on a background thread; each call is posted as an event, which the bus hands to the main thread.
 */
public class JsBridge {

    /**
     * The login page's result: the service session that the page opened ({"service_id":…,"session":{"service_ticket":…}}).
     * The connector takes it over; the outcome is posted as "evSSOTaskFinished" (task 1 = login).
     */
    @JavascriptInterface
    public void auth(String payload) {
        // The handler is built with the shared connector and a callback, and the trailing
        // auth(payload) starts it; one of the callback methods reports the outcome later.
        new C1ConnectorServiceSessionMessageHandler(AdViewCache.getInstance().getConnector(),
                new WebServiceCallback<C1ConnectorSessionResponse>() {
                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorSessionResponse response) {
                        // The account refresh is started before the success event is posted.
                        UserAccount.INSTANCE.refresh();
                        EventBus.post("evSSOTaskFinished", new SsoTaskFinishedEvent(1, AccessCheck.Result.GRANTED,
                                "{\"success\":true}"));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // The message is JSON-quoted so that quotes in it keep the string valid; a
                        // null message becomes the text null, and a message of timeout yields
                        // {"success":false,"message":"timeout"}.
                        EventBus.post("evSSOTaskFinished", new SsoTaskFinishedEvent(1, AccessCheck.Result.FAILED_TO_CHECK,
                                "{\"success\":false,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"));
                    }

                    @Override
                    public void onCancel() {
                        // A cancel is reported exactly like a failure, with the message cancelled.
                        onFailure(new Exception("cancelled"));
                    }
                }).auth(payload);
    }

    /**
     * The logout page ended the user's sessions.
     */
    @JavascriptInterface
    public void logout() {
        // Unlike the other calls, this runs on the bridge's calling thread without going through
        // the bus.
        UserAccount.INSTANCE.onSsoLogout();
    }

    @JavascriptInterface
    public void purchase(String productId) {
        EventBus.post(PurchaseRequestEvent.EVENT_NAME, new PurchaseRequestEvent(productId));
    }

    /**
     * Opens a section of the app, by its name (e.g. "KIOSK_HOME", "ONLINE_HOME").
     */
    @JavascriptInterface
    public void navigate(String section) {
        // Section.valueOf needs an exact, case-sensitive constant name: an unknown name throws
        // IllegalArgumentException, null throws NullPointerException, and then nothing is posted.
        EventBus.post(NavigateEvent.EVENT_NAME, new NavigateEvent(Section.valueOf(section)));
    }

    /**
     * Shows the message (OK then opens redirectUrl, or goes back); without a message at once.
     */
    @JavascriptInterface
    public void showError(String message, String redirectUrl) {
        EventBus.post(ErrorEvent.EVENT_NAME, new ErrorEvent(message, 0, redirectUrl));
    }

    @JavascriptInterface
    public void showProgress() {
        EventBus.post(BlockingProgressEvent.EVENT_NAME, new BlockingProgressEvent());
    }

    /**
     * Hides the blocking progress; close: the page is closed too.
     */
    @JavascriptInterface
    public void dismiss(boolean close) {
        EventBus.post(DismissEvent.EVENT_NAME, new DismissEvent(close));
    }

    @JavascriptInterface
    public void reload() {
        EventBus.post(ReloadEvent.EVENT_NAME, new ReloadEvent());
    }

    @JavascriptInterface
    public void share(String subject, String text) {
        // Posted under a literal event name with a ShareData payload rather than an event class.
        EventBus.post("evEventOnlineShare", new ShareData(subject, text));
    }

    /**
     * Shows the message; a code with it is redeemed.
     */
    @JavascriptInterface
    public void popup(String message, String code) {
        EventBus.post(PopupEvent.EVENT_NAME, new PopupEvent(message, code));
    }

    @JavascriptInterface
    public void openUrl(String url) {
        EventBus.post(OpenUrlEvent.EVENT_NAME, new OpenUrlEvent(url));
    }

    @JavascriptInterface
    public void openCustomTab(String url) {
        // Posted as its own event type, separate from openUrl's, so listeners can tell the two
        // requests apart.
        EventBus.post(OpenCustomTabEvent.EVENT_NAME, new OpenCustomTabEvent(url));
    }

    @JavascriptInterface
    public void refreshAccess() {
        EventBus.post(AccessRefreshEvent.EVENT_NAME, new AccessRefreshEvent());
    }

    /**
     * Opens the URL in another page over the screen.
     */
    @JavascriptInterface
    public void openInApp(String url) {
        EventBus.post(InAppWebViewRequestEvent.EVENT_NAME, new InAppWebViewRequestEvent(url));
    }

    @JavascriptInterface
    public void overlayState(boolean hidden, boolean articleShown) {
        EventBus.post(OverlayStateEvent.EVENT_NAME, new OverlayStateEvent(hidden, articleShown));
    }

    /**
     * Selects a section as the side menu does, by its name (e.g. "KIOSK_HOME").
     */
    @JavascriptInterface
    public void selectSection(String section) {
        // Like navigate(), this needs an exact Section constant name, but it posts a
        // menu-selection event instead of a navigation event.
        EventBus.post(MenuSectionSelectedEvent.EVENT_NAME, new MenuSectionSelectedEvent(Section.valueOf(section)));
    }

    @JavascriptInterface
    public void requestLogout() {
        // Only asks for a logout through the bus, whereas logout() reacts to a logout the page has
        // already done.
        EventBus.post(LogoutRequestEvent.EVENT_NAME, new LogoutRequestEvent());
    }
}
