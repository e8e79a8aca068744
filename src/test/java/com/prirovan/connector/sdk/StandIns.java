/*
 * Shared helpers for the SDK tests. settings and connector build a connector the way an app does,
 * aimed at a running C1Backend. pageView and params build tracking events, and product builds a
 * product JSON string. call runs one asynchronous SDK request with a Result as its callback, and
 * await idles the Robolectric main looper until the answer has arrived. Two shadows put a
 * PlayStore behind BillingClientFactory and make WebView.loadUrl report a finished page load.
 */
package com.prirovan.connector.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.prirovan.connector.sdk.controller.BillingClientFactory;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.c1.PlayStore;

/**
 * What the connector's tests and example need around the SDK: the connector made as an app makes
 * it, the Play Store stand-in put behind BillingClientFactory (the device's Play Store), a web view
 * that loads pages, and waiting for callbacks.
 */
public final class StandIns {
    private StandIns() {
    }

    /** Settings for the backend stand-in at apiBaseUrl/cipBaseUrl; extra keys are added. */
    public static JSONObject settings(standin.c1.C1Backend backend, Object... keysAndValues) throws Exception {
        // Points both base URLs at the running backend and fills in the fixed store, app, client
        // version and host values that the tests rely on, such as appId "app-1".
        JSONObject json = new JSONObject().put("apiBaseUrl", backend.getApiBaseUrl()).put("cipBaseUrl", backend.getCipBaseUrl())
                .put("storeId", "store-1").put("appId", "app-1").put("clientVersion", "6.7.4").put("hostName", "tablet-1");
        // Pairs are read as key, value, so the array must have an even length and a String at
        // every even index. A key given here replaces the default, because put overwrites:
        // settings(backend, "appId", "app-2") yields appId "app-2".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    /**
     * A new connector of the running app. WebService is one per process: the one of an earlier
     * connector (test) is dropped first.
     */
    public static C1Connector connector(JSONObject settings) throws Exception {
        // The static field is cleared through reflection, with null as the target because the
        // field is static, so that the new C1Connector builds its WebService from these settings;
        // getDeclaredField throws NoSuchFieldException if the field is renamed.
        Field instance = WebService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return new C1Connector(RuntimeEnvironment.getApplication(), C1ConnectorSettings.fromJson(settings));
    }

    /** A page view of the content in the (global) session, with every mandatory key. */
    public static TrackEntity<TrackEntity.Event> pageView(String contentId, String sessionId) {
        // Sets every key that getParams treats as mandatory, so the event converts without a
        // PreferencesException. ACTION and LATITUDE pass through initValue so they take their wire
        // form, which TrackingTest reads back as "pageview" and 535511.
        TrackEntity<TrackEntity.Event> event = new TrackEntity<>();
        event.addParam(TrackEntity.Event.URL, "https://epaper.example/" + contentId)
                .addParam(TrackEntity.Event.ACTION, TrackEntity.Event.ACTION.initValue(TrackEntity.Action.PAGE_VIEW).getValue())
                .addParam(TrackEntity.Event.ORIGIN, "app").addParam(TrackEntity.Event.CONTENT_ID, contentId)
                .addParam(TrackEntity.Event.CMS_ID, contentId).addParam(TrackEntity.Event.DOC_TYPE, "article")
                .addParam(TrackEntity.Event.CHANNEL, "news").addParam(TrackEntity.Event.SESSION_ID, sessionId)
                .addParam(TrackEntity.Event.LATITUDE, TrackEntity.Event.LATITUDE.initValue(53.5511).getValue());
        return event;
    }

    /**
     * Converts with the app id "app-1", the same as the appId in settings; TrackingTest finds it
     * under "appid".
     */
    public static JSONObject params(TrackEntity<TrackEntity.Event> event) throws PreferencesException {
        return event.getParams(TrackEntity.Event.class, "app-1");
    }

    public static String product(String sku, long micros, String title) {
        // The price text is micros divided by a million, so 4990000 gives "4.99 €". sku and title
        // are inserted without escaping, so they must not contain quotes or backslashes.
        return "{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"" + (micros / 1e6) + " €\",\"price_amount_micros\":"
                + micros + ",\"price_currency_code\":\"EUR\",\"title\":\"" + title + "\",\"description\":\"" + title + " e-paper\"}";
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Each round runs the tasks queued on the main looper and
        // then sleeps 5 ms, so answers delivered through the looper or from background threads can
        // arrive.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle after the condition holds runs the tasks that were posted together with
        // the answer, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One SDK call, given a (raw) Result as its callback of whatever type. */
    @SuppressWarnings("rawtypes")
    public interface Call {
        /**
         * Result is raw here, so a lambda can pass it to any method that expects a
         * WebServiceCallback of a specific type.
         */
        void run(Result result) throws Exception;
    }

    /** Runs the call and waits for its answer. */
    @SuppressWarnings("unchecked")
    public static Result<Object> call(Call call) throws Exception {
        // The unchecked raw Result is handed to the SDK and returned once done is set; the caller
        // casts data or failure itself.
        Result<Object> result = new Result<>();
        call.run(result);
        return result.get();
    }

    /** A callback that keeps what it was told. */
    public static final class Result<T> implements WebServiceCallback<T> {
        /**
         * The fields are volatile because the callbacks may run on another thread while await
         * polls. Each callback writes done last, so a reader that sees done also sees the value
         * written before it.
         */
        public volatile boolean done;
        public volatile ApiResponseStatus status;
        public volatile T data;
        public volatile Exception failure;
        public volatile boolean cancelled;

        @Override
        public void onSuccess(ApiResponseStatus status, T data) {
            this.status = status;
            this.data = data;
            done = true;
        }

        @Override
        public void onFailure(Exception e) {
            failure = e;
            done = true;
        }

        @Override
        public void onCancel() {
            cancelled = true;
            done = true;
        }

        /** Waits for the answer. */
        public Result<T> get() throws InterruptedException {
            await(() -> done);
            return this;
        }

        @Override
        public String toString() {
            // A failure is reported first, then a cancellation, and only then status and data;
            // array data is listed element by element.
            return failure != null ? "failure: " + failure : cancelled ? "cancelled"
                    : status + " " + (data instanceof Object[] ? Arrays.toString((Object[]) data) : data);
        }
    }

    /** The device's Play Store: the store that the test or example installs. */
    @Implements(BillingClientFactory.class)
    public static class ShadowBillingClientFactory {
        /**
         * A test must set store before the SDK creates a billing client, or newClient is called on
         * null. lastListener keeps the listener that the SDK passed, so a test can reach it.
         */
        public static PlayStore store;
        public static PurchasesUpdatedListener lastListener;

        @Implementation
        public static BillingClient createBillingClient(Context context, PurchasesUpdatedListener listener) {
            lastListener = listener;
            return store.newClient(listener);
        }
    }

    /** The web view in the dialog on top, if any. */
    public static WebView dialogWebView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog returns the dialog created last; its decor view is searched for a
        // WebView.
        return dialog == null ? null : find(dialog.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        // Depth-first search in child order: the first WebView found is returned, and null if the
        // tree has none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A web view that "loads" each page: it calls its client's onPageStarted/onPageFinished. */
    @Implements(WebView.class)
    public static class ShadowLoadingWebView extends ShadowWebView {
        @Override
        @Implementation
        protected void loadUrl(String url) {
            // The page callbacks fire before the real call, so the client sees the page as loaded
            // as soon as loadUrl returns.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }
}
