/*
 * Wires the SDK's services once in the constructor, in dependency order. The settings are
 * published and logging starts, then the model context and time provider are built. The web
 * service that uses them comes next, then the providers that use the web service. The purchase
 * controller comes later, from initPurchases. The request methods fill their arguments from the
 * stored user model and check mandatory values first, so a missing value throws before any request
 * is made.
 */
package com.prirovan.connector.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.prirovan.connector.sdk.controller.InitInAppPurchasesListener;
import com.prirovan.connector.sdk.controller.PurchaseController;
import com.prirovan.connector.sdk.controller.PurchaseResultHandler;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOfferProvider;
import com.prirovan.connector.sdk.model.signin.C1ConnectorAppleProvider;
import com.prirovan.connector.sdk.model.signin.C1ConnectorGoogleProvider;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProviderImpl;
import com.prirovan.connector.sdk.remoting.CommonAsyncTaskFactory;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

/**
 * The SDK's entry: made once by the app with its settings, it owns the backend client, the stored
 * user, the trusted time, the in-app offers, the sign-in providers and the purchase controller.
 * Calls that need a stored id, session or ticket throw PreferencesException when it is missing.
 */
public class C1Connector {
    private final C1ConnectorSettings settings;
    private final ModelContext modelContext;
    private final C1ConnectorTimeProviderImpl timeProvider;
    private final WebService webService;
    private final C1ConnectorInAppOfferProvider inAppOfferProvider;
    private final C1ConnectorGoogleProvider googleProvider;
    private final C1ConnectorAppleProvider appleProvider;
    private PurchaseController purchaseController;

    public C1Connector(Context context, C1ConnectorSettings settings) {
        // Every collaborator below receives this application context rather than the context
        // passed in.
        Context appContext = context.getApplicationContext();
        this.settings = settings;
        C1ConnectorSettingsReference.set(appContext, settings);
        settings.getC1LogSettings().startSession(appContext);
        modelContext = new ModelContext(appContext);
        // NTP servers from the settings are used when given; otherwise the time provider's
        // one-argument constructor is used.
        timeProvider = settings.getNtpServers() != null
                ? new C1ConnectorTimeProviderImpl(appContext, settings.getNtpServers())
                : new C1ConnectorTimeProviderImpl(appContext);
        // Takes the model context and time provider, so it is built after them; the offer and
        // sign-in providers below receive it.
        webService = WebService.init(appContext, settings, modelContext, timeProvider, new CommonAsyncTaskFactory());
        inAppOfferProvider = new C1ConnectorInAppOfferProvider(appContext, webService, settings);
        googleProvider = new C1ConnectorGoogleProvider(appContext, this, webService, modelContext);
        appleProvider = new C1ConnectorAppleProvider(appContext, this, webService, modelContext);
    }

    /**
     * Makes the purchase controller and connects it to the billing service.
     */
    public PurchaseController initPurchases(Context context, InitInAppPurchasesListener initListener,
                                            PurchaseResultHandler purchaseHandler) {
        // A second call replaces the earlier controller, which onActivityResult then no longer
        // reaches.
        purchaseController = new PurchaseController(this, context, initListener, purchaseHandler);
        purchaseController.init();
        return purchaseController;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // False until initPurchases has run; after that the controller decides whether the result
        // was its own.
        return purchaseController != null && purchaseController.onActivityResult(requestCode, resultCode, data);
    }

    public C1ConnectorSettings getSettings() {
        return settings;
    }

    public ModelContext getModelContext() {
        return modelContext;
    }

    public C1ConnectorTimeProviderImpl getTimeProvider() {
        return timeProvider;
    }

    public WebService getWebService() {
        return webService;
    }

    public C1ConnectorInAppOfferProvider getInAppOfferProvider() {
        return inAppOfferProvider;
    }

    public C1ConnectorGoogleProvider getC1ConnectorGoogleProvider() {
        return googleProvider;
    }

    public C1ConnectorAppleProvider getC1ConnectorAppleProvider() {
        return appleProvider;
    }

    public PurchaseController getPurchaseController() {
        return purchaseController;
    }

    /**
     * These accessors read the user model anew on each call, so they reflect its current stored
     * values. None of them checks for missing values.
     */
    public String getJSONWebToken() {
        return user().getJwt();
    }

    public String getTrackingId() {
        return user().getTrackingId();
    }

    public String getUserId() {
        return user().getUserId();
    }

    public void setServiceTicket(String serviceTicket) {
        user().setServiceTicket(serviceTicket);
    }

    /**
     * Registers a store purchase for this device (its tracking id) and the signed-in user.
     *
     * @param storeUserId  the user to register for; the signed-in user when null
     * @param packageName  the app's package as the store reports it; the settings' app id when null
     * @param receipt      the store's receipt (signature) of the purchase
     * @param sku          the product id
     * @param guid         the purchase token
     */
    public void registerPurchase(String storeUserId, String packageName, String receipt, String sku, String guid,
                                 WebServiceCallback<C1ConnectorPurchaseResponse> callback) throws PreferencesException {
        // The tracking id is checked before the call and throws with key tracking_id when empty.
        // With storeUserId and packageName null, the stored user id and the settings' app id are
        // sent.
        webService.registerPurchase(storeUserId != null ? storeUserId : getUserId(), sku,
                packageName != null ? packageName : settings.getAppId(), null, required("tracking_id", getTrackingId()),
                receipt, null, null, guid, callback);
    }

    /**
     * Assigns the purchase with the given token (transaction id) to a user, on the stored service
     * ticket, else the service session, else the global session.
     *
     * @param sdkUserId the user; the signed-in user when null
     */
    public void assignPurchasesToUser(String sdkUserId, CharSequence guid,
                                      WebServiceCallback<C1ConnectorPurchaseResponse> callback) throws PreferencesException {
        // The first non-empty value among service ticket, service session id and global session
        // id: with no ticket and a service session "s1", "s1" is sent.
        String session = !TextUtils.isEmpty(user().getServiceTicket()) ? user().getServiceTicket()
                : !TextUtils.isEmpty(user().getSessionServiceId()) ? user().getSessionServiceId() : user().getSessionId();
        // A null or empty purchase token and a missing tracking id both throw before the call. The
        // token is sent as its string form.
        webService.assignPurchasesToUser(session, sdkUserId != null ? sdkUserId : getUserId(),
                required("purchase_token", guid == null ? null : guid.toString()), null,
                required("tracking_id", getTrackingId()), callback);
    }

    /**
     * A service ticket for the service, on the stored global session.
     */
    public void createServiceTicket(String serviceId, WebServiceCallback<C1ConnectorGetServiceTicketResponse> callback)
            throws PreferencesException {
        // Requires the stored global session id. createServiceSession reads its ticket from the
        // user model, for example one given to setServiceTicket.
        webService.createServiceTicket(required("session_id", user().getSessionId()), serviceId, null,
                settings.getClientVersion(), settings.getHostName(), callback);
    }

    /**
     * A service session for the service, in exchange for the stored service ticket.
     */
    public void createServiceSession(String serviceId, WebServiceCallback<C1ConnectorSessionResponse> callback)
            throws PreferencesException {
        webService.createServiceSession(serviceId, required("service_ticket", user().getServiceTicket()), null,
                settings.getClientVersion(), settings.getHostName(), callback);
    }

    public void terminateGlobalSession(WebServiceCallback<Void> callback) throws PreferencesException {
        // Requires the stored global session id, checked before any request.
        webService.terminateGlobalSession(required("session_id", user().getSessionId()), callback);
    }

    /**
     * Fetched from the model context on each call, never cached in this class.
     */
    private UserModel user() {
        return modelContext.getUserModel();
    }

    private static String required(String key, String value) throws PreferencesException {
        // TextUtils.isEmpty is true for both null and "", so both throw. The key names the missing
        // value in the exception.
        if (TextUtils.isEmpty(value)) {
            throw new PreferencesException(PreferencesException.Occasion.MANDATORY, key, null);
        }
        return value;
    }
}
