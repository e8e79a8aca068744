/*
 * Owns the app's single C1Connector, built lazily from CloneConfig.current's connector settings,
 * and wraps the calls the app makes on it. The main screen calls attach with itself, passes on its
 * onPause and onResume, and calls detach when it goes. attach starts the purchase service once and
 * asks for a tracking id when none is stored. Purchase results come back through the two listener
 * fields and become event bus posts, while web service calls only log their failures.
 */
package com.obnomex.baseapp.connector;

import android.app.Activity;
import android.util.Log;

import com.obnomex.baseapp.CloneConfig;
import com.obnomex.baseapp.events.ErrorEvent;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.controller.InitInAppPurchasesListener;
import com.prirovan.connector.sdk.controller.PurchaseController;
import com.prirovan.connector.sdk.controller.PurchaseResultHandler;
import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseDetailResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

/**
 * The app's C1 connector (account, purchases, codes, tracking id), made once from the
 * CloneConfig's connector settings; the main screen attaches to it while it lives.
 */
public class AdViewCache {
    /**
     * Built on the first getInstance call, under the class lock.
     */
    private static AdViewCache instance;

    private C1Connector connector;
    private Activity activity;

    public static synchronized AdViewCache getInstance() {
        if (instance == null) {
            instance = new AdViewCache();
        }
        return instance;
    }

    /**
     * synchronized so that two threads cannot each build a connector.
     */
    public synchronized C1Connector getConnector() {
        if (connector == null) {
            try {
                // Needs CloneConfig.load() to have run first; if current is still null, the
                // resulting exception becomes the IllegalStateException below.
                connector = new C1Connector(App.get(), C1ConnectorSettings.fromJson(CloneConfig.current.connector));
            } catch (Exception e) {
                throw new IllegalStateException("connector settings not understood", e);
            }
        }
        return connector;
    }

    /** Connects the purchases and gets the device a tracking id (the connector stores it) when it has none. */
    public void attach(Activity activity) {
        this.activity = activity;
        C1Connector c = getConnector();
        // Purchases are started only while the connector reports no purchase controller.
        if (c.getPurchaseController() == null) {
            c.initPurchases(activity, purchasesListener, purchaseHandler);
        }
        // An empty id means the backend has not issued one yet; the reply is not read here, and
        // only a failure is logged.
        if (getTrackingId().isEmpty()) {
            c.getWebService().generateTrackingId(new Callback<C1ConnectorTrackingIdResponse>("tracking id"));
        }
    }

    public void detach() {
        activity = null;
    }

    public void onPause() {
        // With no purchase controller there is nothing to pause or resume.
        if (getConnector().getPurchaseController() != null) {
            getConnector().getPurchaseController().onPause();
        }
    }

    public void onResume() {
        if (getConnector().getPurchaseController() != null) {
            getConnector().getPurchaseController().onResume();
        }
    }

    public void purchase(Activity activity, String productId) {
        // Relies on attach having started purchases first.
        getConnector().getPurchaseController().makePurchase(activity, productId);
    }

    /** Redeems a code: it goes to the backend as a property of this device. */
    public void submitCode(String code) {
        // Ties the code to the tracking id, which is empty until the backend has issued one, and
        // to the user id, which can be null when signed out.
        getConnector().getWebService().addUserPropertyToTrackingId(getTrackingId(), getConnector().getUserId(),
                new UserPropertyParameterInfo("code", code), new Callback<Void>("code"));
    }

    /** The C1 user id; "" when signed out. */
    public String getC1Id() {
        String id = getConnector().getUserId();
        // Null becomes "", so callers can compare and concatenate without null checks.
        return id == null ? "" : id;
    }

    /** Never null: "" until the backend gave one. */
    public String getTrackingId() {
        String id = getConnector().getTrackingId();
        return id == null ? "" : id;
    }

    public SessionInfo getSessionInfo() {
        return new SessionInfo(getConnector().getModelContext().getUserModel());
    }

    /** The stored sessions of the user. */
    public static class SessionInfo {
        private final UserModel user;

        SessionInfo(UserModel user) {
            this.user = user;
        }

        public String getGlobalSessionToken() {
            // The session id of the user model that the connector holds.
            return user.getSessionId();
        }
    }

    /**
     * A successful connection needs no action; a failure is only logged, and purchases then stay
     * unavailable.
     */
    private final InitInAppPurchasesListener purchasesListener = new InitInAppPurchasesListener() {
        @Override
        public void onPurchaseServiceConnected() {
        }

        @Override
        public void onFailure(Exception e) {
            Log.w("AdViewCache", "no purchases: " + e);
        }
    };

    private final PurchaseResultHandler purchaseHandler = new PurchaseResultHandler() {
        @Override
        public void onPurchaseSuccess(C1ConnectorPurchaseDetailResponse purchaseDetail) {
            // The purchase details are passed on as the event's payload.
            EventBus.post("evSSOGPPurchaseSuccess", purchaseDetail);
        }

        @Override
        public void onPurchaseFailure(int errorCode, String message, boolean closeDueToCancel) {
            Log.w("AdViewCache", "purchase failed: " + errorCode + " " + message);
            // A cancel by the user is not treated as an error; only other failures reach the user
            // as an ErrorEvent.
            if (!closeDueToCancel) {
                EventBus.post(ErrorEvent.EVENT_NAME, new ErrorEvent(message, 0, null));
            }
        }
    };

    /**
     * A shared callback whose label names the call in the failure log, for example "code failed:
     * ..."; success and cancel are ignored.
     */
    private static class Callback<T> implements WebServiceCallback<T> {
        private final String what;

        Callback(String what) {
            this.what = what;
        }

        @Override
        public void onSuccess(ApiResponseStatus status, T data) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFailure(Exception e) {
            Log.w("AdViewCache", what + " failed: " + e);
        }
    }
}
