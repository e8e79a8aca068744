/*
 * Answers account questions for the screens by combining two sources. The connector's user model
 * supplies the user id, the global session id and the service session id. The app's backend
 * session supplies the entitlements that decide whether the user is a subscriber. Every getter
 * reads the user model afresh through user(), so nothing is cached here. Actions that change the
 * account (logout, purchase restore, Google sign-in) end in refreshAccess, which reloads the app
 * and, once "evAppInitDone" arrives, posts "evDocAccessUpdated" so screens read these getters
 * again.
 */
package com.obnomex.baseapp.managers;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.obnomex.baseapp.CloneConfig;
import com.obnomex.baseapp.connector.AdViewCache;
import com.obnomex.baseapp.connector.UserProfile;
import com.obnomex.baseapp.events.SsoTaskFinishedEvent;
import com.obnomex.baseapp.tickets.Ticket;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ConnectivityChecker;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.model.AccessCheck;
import com.prirovan.connector.sdk.controller.PurchaseController;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGoogleSignInResponse;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import org.json.JSONObject;

/**
 * The user's account: the C1 user and sessions (connector), and the
 * subscription, which the backend session's entitlements (for CloneConfig's subscription ids or
 * the app id) grant. A change is posted as "evDocAccessUpdated".
 */
public class UserAccount {
    public static final UserAccount INSTANCE = new UserAccount();

    /**
     * Resolves the user model through the connector chain on every call; all the account getters
     * below depend on it.
     */
    private UserModel user() {
        return AdViewCache.getInstance().getConnector().getModelContext().getUserModel();
    }

    public boolean isSubscriber() {
        Session session = App.get().getSession();
        // Without a valid backend session no entitlement counts, so the user is treated as a
        // non-subscriber.
        if (session == null || !session.isValid()) {
            return false;
        }
        // Joins the configured subscription ids and the app id into one comma list. For example,
        // subscriptionIds "a, b" and appId "c" give "a, b,c", which splits into "a", " b" and "c",
        // each trimmed before the lookup; the first id with a matching entitlement returns true.
        for (String id : (CloneConfig.current.subscriptionIds + "," + CloneConfig.current.appId).split(",")) {
            if (session.getEntitlements().find(id.trim()) != null) {
                return true;
            }
        }
        return false;
    }

    public String getAboStatus() {
        return isSubscriber() ? "active" : "none";
    }

    /** The C1 user's e-mail is not kept on the device: null. */
    public String getEmail() {
        return null;
    }

    /** The C1 user id; null when signed out. */
    public String getUserId() {
        return user().getUserId();
    }

    public boolean hasUserId() {
        return !TextUtils.isEmpty(getUserId());
    }

    public boolean isRegistered() {
        return hasUserId();
    }

    /** A global session, or a service session (the login page's). */
    public boolean isLoggedIn() {
        // Either session id alone counts as logged in, so a user with only a service session is
        // logged in while getSessionToken still returns "".
        return !TextUtils.isEmpty(user().getSessionId()) || !TextUtils.isEmpty(user().getSessionServiceId());
    }

    public String getAccountName() {
        // getEmail returns null here, so this always yields the user id, which is null when signed
        // out.
        return getEmail() != null ? getEmail() : getUserId();
    }

    public String getAccountId() {
        return ConnectivityChecker.getInstance().getAccountId();
    }

    public String getUserName() {
        return getAccountName();
    }

    public String getUserDescription() {
        return getAboStatus();
    }

    /** Never null. */
    public String getSessionToken() {
        return TextUtils.isEmpty(user().getSessionId()) ? "" : user().getSessionId();
    }

    /** Never null. */
    public String getWebSessionId() {
        return TextUtils.isEmpty(user().getSessionServiceId()) ? "" : user().getSessionServiceId();
    }

    public UserProfile getProfile() {
        // Built even when signed out; then the tag becomes "user_null", so callers wanting null
        // for that case use getPrimaryProfile.
        return new UserProfile(getUserId(), "user_" + getUserId());
    }

    /** The signed-in user's profile, or null. */
    public UserProfile getPrimaryProfile() {
        return hasUserId() ? getProfile() : null;
    }

    /** The subscription's profile (tag "subscriber"), or null. */
    public UserProfile getSecondaryProfile() {
        return isSubscriber() ? new UserProfile(getUserId(), "subscriber") : null;
    }

    public Ticket getTicket() {
        return new Ticket(isSubscriber());
    }

    /** The user signed out on the logout page. */
    public void onSsoLogout() {
        // Runs before the event so listeners of "evSSOLogout" already read the changed user model;
        // refreshAccess then reloads the session.
        user().deleteExceptTrackingId();
        EventBus.post("evSSOLogout", null);
        refreshAccess();
    }

    /** Reads the session (and with it the entitlements) from the backend again. */
    public void refreshAccess() {
        // Registered before load starts so that a quickly finishing load still reaches it; each
        // call adds a new listener that turns the next "evAppInitDone" into "evDocAccessUpdated".
        EventBus.subscribe("evAppInitDone", new EventListener() {
            @Override
            public boolean onEvent(String name, Object data) {
                EventBus.post("evDocAccessUpdated", null);
                return false;
            }
        });
        App.get().load();
    }

    /** Tells the screens the account state again. */
    public void refresh() {
        EventBus.post("evDocAccessUpdated", null);
    }

    /** The store's purchases are assigned to the user again, then the access is read. */
    public void restorePurchases() {
        PurchaseController purchases = AdViewCache.getInstance().getConnector().getPurchaseController();
        // Purchases are assigned only when a purchase controller exists and a user id is known;
        // otherwise only the access is reloaded.
        if (purchases != null && hasUserId()) {
            purchases.assignPurchasesToUser(getUserId());
        }
        refreshAccess();
    }

    public void launchGoogleLogin(Activity activity) {
        AdViewCache.getInstance().getConnector().getC1ConnectorGoogleProvider().signIn(activity,
                CloneConfig.current.c1ServiceId, CloneConfig.current.googleClientId,
                new WebServiceCallback<C1ConnectorGoogleSignInResponse>() {
                    @Override
                    public void onSuccess(ApiResponseStatus status, C1ConnectorGoogleSignInResponse data) {
                        // Posts GRANTED with the user id as a quoted JSON string: id 42 gives
                        // "\"42\"", and a null id gives "\"null\"" through String.valueOf.
                        // refreshAccess then picks up any new entitlements.
                        EventBus.post(SsoTaskFinishedEvent.EVENT_NAME, new SsoTaskFinishedEvent(1, AccessCheck.Result.GRANTED,
                                JSONObject.quote(String.valueOf(getUserId()))));
                        refreshAccess();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.w("UserAccount", "Google sign-in failed: " + e);
                        // Posts FAILED_TO_CHECK with the exception text as a quoted JSON string;
                        // access is not reloaded.
                        EventBus.post(SsoTaskFinishedEvent.EVENT_NAME, new SsoTaskFinishedEvent(1,
                                AccessCheck.Result.FAILED_TO_CHECK, JSONObject.quote(String.valueOf(e))));
                    }

                    // A cancelled sign-in posts no SsoTaskFinishedEvent, so nothing tells waiting
                    // listeners that it ended.
                    @Override
                    public void onCancel() {
                    }
                });
    }
}
