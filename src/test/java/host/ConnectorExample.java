/*
 * Drives the connector SDK end to end inside a Robolectric test and prints every answer. It starts
 * a local C1Backend, an SntpServer and a PlayStore that the billing shadow reads, then builds a
 * C1Connector whose settings point at them. It runs the SDK's calls section by section. All
 * sections share one connector and one live UserModel, so the order matters: the sessions created
 * in section 1 supply the ids that the user-data, purchase, SSO and bridge calls read later.
 * Deleting the account and stopping the servers come last. Callback-style calls go through call,
 * which prints either the value or the PreferencesException.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.StandIns;
import com.prirovan.connector.sdk.StandIns.Result;
import com.prirovan.connector.sdk.controller.InitInAppPurchasesListener2;
import com.prirovan.connector.sdk.controller.PurchaseController;
import com.prirovan.connector.sdk.controller.PurchaseResultHandler;
import com.prirovan.connector.sdk.datamodel.parameter.EntitlementParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ModifyUserOptinParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.MultipleUserPropertiesParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitializeInAppPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseDetailResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.model.entity.EntitlementEntity;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.model.entity.OptInEntity;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.model.product.C1ConnectorRefreshedInAppOffers;
import com.prirovan.connector.sdk.model.signin.C1ConnectorAppleProvider;
import com.prirovan.connector.sdk.model.signin.C1ConnectorGoogleProvider;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.util.DeviceDataUtil;
import com.prirovan.connector.sdk.web.C1ConnectorServiceSessionMessageHandler;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.c1.AppleIdPage;
import standin.c1.C1Backend;
import standin.c1.PlayStore;
import standin.c1.SntpServer;

/**
 * The connector SDK as an app uses it, against the stand-ins on this machine (backend, SNTP
 * server, Play Store, Google and Apple sign-in): creates C1Connector, runs the SDK's calls and
 * prints what comes back. Run: mvn -q test -Dtest=ConnectorExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandIns.ShadowBillingClientFactory.class, StandIns.ShadowLoadingWebView.class},
        instrumentedPackages = "com.prirovan.connector.sdk.controller")
@SuppressWarnings({"rawtypes", "unchecked"})
public class ConnectorExample {
    // The one service id used by the cockpit configuration, device registration, tracking and
    // every service-scoped session call, so backend setup and calls agree.
    private static final String SERVICE = "service-1";

    // One test method runs everything because the sections depend on the state left by earlier
    // ones. The section numbers follow feature groups, not run order: sections 8 and 6 run before
    // 1.
    @Test
    public void run() throws Exception {
        // The same key and secret are passed below as clientKey and clientSecret, so the connector
        // signs its requests with the pair this backend was started with.
        C1Backend backend = new C1Backend("app-key", "app-secret").start();
        // Both SKUs also exist as PlayStore products below, so the section 5 refresh can pair
        // these backend offers with store prices.
        backend.addOffer("store-1", "app-1", "sku.monthly");
        backend.addOffer("store-1", "app-1", "sku.yearly");
        // app-1 here is also the second argument of apple.signIn in section 2.
        backend.addCockpitConfiguration(SERVICE, "apple", "app-1");
        // The argument 1500 matches the 1.5 s in the section 8 header, so the printed offset,
        // device minus NTP, should come out near -1500 ms.
        SntpServer sntp = new SntpServer(1500).start();
        // This is a static field read by the billing shadow, so it is set before the connector or
        // any billing client exists.
        StandIns.ShadowBillingClientFactory.store = new PlayStore(
                StandIns.product("sku.monthly", 4990000, "Monthly"), StandIns.product("sku.yearly", 49990000, "Yearly"));
        // The SNTP address is the only entry in ntpServers, so time sync queries just the local
        // server. Verbose file logging produces the log files listed at the end.
        C1Connector connector = StandIns.connector(StandIns.settings(backend,
                "clientKey", "app-key", "clientSecret", "app-secret", "networkSecurityHeaderEnabled", true,
                "ntpServers", new JSONArray().put(sntp.getAddress()),
                "logSettings", new JSONObject("{enabled:true,targets:[{type:file,level:verbose,enabled:true}]}")));
        // The user model is read once but is live: every lambda calls its getters when it runs, so
        // each call sees the ids left by the calls before it.
        WebService web = connector.getWebService();
        UserModel user = connector.getModelContext().getUserModel();
        // A set-up Activity is needed for device data, billing initialisation and both sign-in
        // flows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("== backend " + backend.getApiBaseUrl() + " / " + backend.getCipBaseUrl() + ", SNTP " + sntp.getAddress());

        System.out.println("== 8. trusted time (SNTP stand-in 1.5 s ahead)");
        // A one-element array so the lambda can write to it. null means no answer yet, which is
        // the condition await polls on.
        Boolean[] synced = new Boolean[1];
        connector.getTimeProvider().synchronizeTime((success, time) -> synced[0] = success);
        StandIns.await(() -> synced[0] != null);
        System.out.println("synchronized " + synced[0] + ", offset (device - NTP) " + connector.getTimeProvider().getTimeOffset() + " ms");

        System.out.println("== 6. tracking");
        call("generateTrackingId", web::generateTrackingId);
        // Device parameters come from the activity, the settings and the current user model, which
        // has no session yet at this point.
        call("registerDeviceForService", r -> web.registerDeviceForService(
                DeviceDataUtil.getDeviceParameterInfo(activity, connector.getSettings(), user, SERVICE, null), r));
        // One page-view event, reused by both trackEvents calls. GS-none stands where the later
        // events put the real global session id, because no session exists yet.
        TrackEntity<TrackEntity.Event> event = StandIns.pageView("article-7", "GS-none");
        call("trackEvents", r -> web.trackEvents(SERVICE, null, new JSONArray().put(StandIns.params(event)), r));
        Thread.sleep(500); // the SDK updates the unknown device after the answer
        // The identical payload is sent again, so the two printed answers show what the device
        // update changed.
        call("trackEvents (after the device update)", r -> web.trackEvents(SERVICE, null, new JSONArray().put(StandIns.params(event)), r));
        try {
            // Only URL is set, so getParams is expected to throw PreferencesException. The catch
            // prints the message instead of failing the run.
            new TrackEntity<TrackEntity.Event>().addParam(TrackEntity.Event.URL, "https://x").getParams(TrackEntity.Event.class);
        } catch (PreferencesException e) {
            System.out.println("event without its mandatory keys: " + e.getMessage());
        }

        System.out.println("== 1. session and account (signed requests: 7.)");
        // The login name and password here are the ones createGlobalSession uses next. After the
        // name and password changes below, the last login in the file uses the new values.
        call("registerUser", r -> web.registerUser("anna", "secret-1", "anna@example.org", "Anna", "Berg", null, "6.7.4", null, null, true, r));
        call("createGlobalSession", r -> web.createGlobalSession("anna", "secret-1", null, "app", "6.7.4", null, true, r));
        // The service ticket is created before the service session, and the validation calls below
        // read the ids these calls leave in the user model.
        call("createServiceTicket", r -> connector.createServiceTicket(SERVICE, r));
        call("createServiceSession", r -> connector.createServiceSession(SERVICE, r));
        call("createLoginTicket", web::createLoginTicket);
        call("validateGlobalSession", r -> web.validateGlobalSession(user.getSessionId(), r));
        call("validateServiceSession", r -> web.validateServiceSession(user.getSessionServiceId(), SERVICE, r));
        call("getUserInfo", r -> web.getUserInfo(user.getSessionId(), user.getUserId(), r));
        // The new login name set here is the one the final createGlobalSession logs in with.
        call("updateUserLoginName", r -> web.updateUserLoginName(user.getSessionId(), "anna.berg", r));
        call("updateUserLoginAlias", r -> web.updateUserLoginAlias(user.getSessionId(), "ab", r));
        call("getUserLoginInfo", r -> web.getUserLoginInfo(user.getSessionId(), r));
        // Arguments are session, new password, old password, as the next line shows. The wrong old
        // password prints the error answer before the real change to secret-2.
        call("updateUserLoginPassword (wrong old one)", r -> web.updateUserLoginPassword(user.getSessionId(), "secret-2", "nope", r));
        call("updateUserLoginPassword", r -> web.updateUserLoginPassword(user.getSessionId(), "secret-2", "secret-1", r));
        // LOCK is applied to the service only. The two reads that follow compare the
        // service-scoped state with the account-wide one.
        call("updateUserAccountState LOCK for the service", r -> web.updateUserAccountState(user.getSessionId(), ManagerEntity.UserState.LOCK, SERVICE, r));
        call("getUserAccountState of the service", r -> web.getUserAccountState(user.getSessionId(), SERVICE, r));
        call("getUserAccountState", r -> web.getUserAccountState(user.getSessionId(), r));

        System.out.println("== 3. user data");
        // Two master-data values are written. ZIP is then deleted and read back alone, so the
        // single-value read shows the state after deletion.
        call("updateUserMasterData", r -> web.updateUserMasterData(user.getSessionId(), new UserMasterEntity.Data[]{
                UserMasterEntity.Data.CITY.initValue("Hamburg"), UserMasterEntity.Data.ZIP.initValue("20095")}, r));
        call("getUserMasterdata", r -> web.getUserMasterdata(user.getSessionId(), r));
        call("deleteUserMasterdataValue ZIP", r -> web.deleteUserMasterdataValue(user.getSessionId(), UserMasterEntity.Data.ZIP, r));
        call("getUserMasterdataValue ZIP", r -> web.getUserMasterdataValue(user.getSessionId(), UserMasterEntity.Data.ZIP, r));
        // Unlike the other calls, setUserOptIns takes the callback before the opt-in array.
        call("setUserOptIns", r -> web.setUserOptIns(user.getSessionId(), r, new ModifyUserOptinParameterInfo[]{
                new ModifyUserOptinParameterInfo("newsletter", true), new ModifyUserOptinParameterInfo("push", false)}));
        // Reads back only the opt-ins whose TYPE is push, which was just set to false.
        call("getUserOptIns push", r -> web.getUserOptIns(user.getSessionId(), new OptInEntity.Retrieve[]{OptInEntity.Retrieve.TYPE.initValue("push")}, r));
        call("addUserProperty", r -> web.addUserProperty(user.getSessionId(), user.getUserId(), new UserPropertyParameterInfo("font", "large"), r));
        // After this call font, theme and edition exist. Deleting font leaves theme and edition
        // for getAllUserProperties.
        call("addMultipleUserProperties", r -> web.addMultipleUserProperties(user.getSessionId(), user.getUserId(),
                new MultipleUserPropertiesParameterInfo(new UserPropertyParameterInfo[]{
                        new UserPropertyParameterInfo("theme", "dark"), new UserPropertyParameterInfo("edition", "north")}), r));
        call("getUserProperty theme", r -> web.getUserProperty(user.getSessionId(), user.getUserId(), "theme", r));
        call("deleteUserProperty font", r -> web.deleteUserProperty(user.getSessionId(), user.getUserId(), "font", r));
        call("getAllUserProperties", r -> web.getAllUserProperties(user.getSessionId(), user.getUserId(), r));
        // Two bookmarks are created. b2 is checked, deleted and checked again, so the two
        // getUserIsBookmarked answers differ.
        call("createUserBookmark", r -> web.createUserBookmark(user.getSessionId(), user.getUserId(), "b1", "article-7", r));
        call("createUserBookmark", r -> web.createUserBookmark(user.getSessionId(), user.getUserId(), "b2", "article-9", r));
        call("getUserBookmarks", r -> web.getUserBookmarks(user.getSessionId(), user.getUserId(), null, r));
        call("getUserIsBookmarked b2", r -> web.getUserIsBookmarked(user.getSessionId(), user.getUserId(), "b2", "article-9", r));
        call("deleteUserBookmark b2", r -> web.deleteUserBookmark(user.getSessionId(), user.getUserId(), "b2", "article-9", r));
        call("getUserIsBookmarked b2", r -> web.getUserIsBookmarked(user.getSessionId(), user.getUserId(), "b2", "article-9", r));
        // These events carry the live global session id, unlike the earlier GS-none event, so
        // article-7 and article-8 are tied to the signed-in user before getUserReadDocuments.
        call("trackEvents (anna reads article-7, article-8)", r -> web.trackEvents(SERVICE, null, new JSONArray()
                .put(StandIns.params(StandIns.pageView("article-7", user.getSessionId()))).put(StandIns.params(StandIns.pageView("article-8", user.getSessionId()))), r));
        call("getUserReadDocuments", r -> web.getUserReadDocuments(user.getSessionId(), user.getUserId(), r));
        // Adds a contractor, lists it, then deletes all of them.
        call("updateContractor", r -> web.updateContractor(user.getSessionId(), "ben", r));
        call("getContractors", r -> web.getContractors(user.getSessionId(), r));
        call("deleteContractors", r -> web.deleteContractors(user.getSessionId(), r));
        // Queried before any purchase so its answer contrasts with the store-1 query at the end of
        // section 4.
        call("getEntitlements (nothing bought yet)", r -> web.getEntitlements(user.getUserId(), r));
        call("getMatchingUserGroupActionsForUser", r -> web.getMatchingUserGroupActionsForUser(WebService.ActionType.CAMPAIGN, "home", r));
        call("getContentRecommendations", r -> web.getContentRecommendations(user.getSessionId(), "article-7", WebService.IdType.CMS, r));
        call("getOffers", r -> web.getOffers(user.getSessionId(), r));

        System.out.println("== 5. in-app offers (backend list + Play Store prices)");
        // Result serves as the refresh listener. get() is printed after the refresh is triggered,
        // and data holds the delivered response.
        Result<C1ConnectorRefreshedInAppOffers> offers = new Result<>();
        connector.getInAppOfferProvider().setOnRefreshInAppOffersListener(offers);
        connector.getInAppOfferProvider().refreshInAppOffers(C1ConnectorProductSyncTrigger.MANUAL);
        System.out.println("refreshInAppOffers: " + offers.get() + ", changed " + offers.data.getResponse().isInAppOffersDidChange());

        System.out.println("== 4. purchases (the Play Store's account cannot pay)");
        // Holds either the init response or the exception, so the await below ends on success and
        // failure alike.
        Object[] initialized = new Object[1];
        PurchaseController purchases = connector.initPurchases(activity, new InitInAppPurchasesListener2() {
            @Override public void onPurchasesInitialized(C1ConnectorInitializeInAppPurchasesResponse response) {
                initialized[0] = response;
            }
            @Override public void onPurchaseServiceConnected() {
                System.out.println("billing connected");
            }
            @Override public void onFailure(Exception e) {
                initialized[0] = e;
            }
        }, new PurchaseResultHandler() {
            @Override public void onPurchaseSuccess(C1ConnectorPurchaseDetailResponse detail) {
                System.out.println("purchase: " + detail);
            }
            @Override public void onPurchaseFailure(int code, String message, boolean closeDueToCancel) {
                System.out.println("purchase failed: " + code + " " + message);
            }
        });
        StandIns.await(() -> initialized[0] != null);
        System.out.println("purchases initialized: " + initialized[0]);
        // The outcome arrives through the PurchaseResultHandler above, not as a return value. With
        // an account that cannot pay, onPurchaseFailure prints.
        purchases.makePurchase(activity, "sku.monthly");
        StandIns.await(() -> true); // the failure is handed over on the main thread
        call("queryAvailableSubscriptions", r -> purchases.queryAvailableSubscriptions(Arrays.asList("sku.monthly", "sku.yearly"), r));
        List<?>[] owned = new List<?>[1];
        // The list is printed straight after the call, with no await.
        purchases.querySubscriptions((result, list) -> owned[0] = list);
        System.out.println("querySubscriptions: " + owned[0]);
        // Registers a purchase from a receipt and token without this device's billing flow.
        // token-1 is then assigned to the user, and the store-1 entitlements query shows the
        // result.
        call("registerPurchase (a purchase made on another device)", r -> connector.registerPurchase(null, "de.tortano.epaper.android.uni",
                "receipt-1", "sku.yearly", "token-1", r));
        call("assignPurchasesToUser", r -> connector.assignPurchasesToUser(null, "token-1", r));
        call("getEntitlements store-1", r -> web.getEntitlements(user.getUserId(),
                new EntitlementParameterInfo(EntitlementEntity.Retrieve.STORE_ID.initValue("store-1")), r));

        System.out.println("== 2. SSO and OAuth");
        // Copied once so that every SSO call below sends the same user id.
        String annaId = user.getUserId();
        // partner-sso is the provider name shared by all the SSO calls. The global session made
        // here is what the two terminate calls end.
        call("createGlobalSSOSession", r -> web.createGlobalSSOSession(annaId, "partner-sso", "verified-by-partner", "6.7.4", null, r));
        call("createServiceSSOSession", r -> web.createServiceSSOSession(SERVICE, annaId, "verified-by-partner", "partner-sso", null, "6.7.4", "tablet-1", r));
        call("validateServiceSSOSession", r -> web.validateServiceSSOSession(user.getSessionServiceId(), "partner-sso", true, r));
        call("terminateServiceSSOSession", r -> web.terminateServiceSSOSession(user.getSessionServiceId(), "partner-sso", r));
        call("terminateGlobalSSOSession", r -> web.terminateGlobalSSOSession("partner-sso", r));
        call("terminateGlobalSSOSession (again: 404 tolerated)", r -> web.terminateGlobalSSOSession("partner-sso", r));

        C1ConnectorGoogleProvider google = connector.getC1ConnectorGoogleProvider();
        Result<Object> googleResult = new Result<>();
        google.signIn(activity, SERVICE, "google-client-1.apps", (com.prirovan.connector.sdk.remoting.WebServiceCallback) googleResult);
        // Under Robolectric, signIn only records the sign-in activity it starts for a result. Its
        // intent is taken from the shadow, and that screen is built from it by hand.
        Intent signInScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<Activity> screen = Robolectric.buildActivity(activityClass(signInScreen), signInScreen).setup();
        ((EditText) screen.get().findViewById(de.tortano.epaper.android.uni.R.id.standin_google_email_field)).setText("carl@example.org");
        screen.get().findViewById(de.tortano.epaper.android.uni.R.id.standin_google_sign_in_button).performClick();
        // The provider's own request code is passed with the screen's result code and intent, so
        // it handles them as its sign-in answer and completes googleResult.
        google.onActivityResult(C1ConnectorGoogleProvider.REQUEST_CODE_SIGN_IN, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        System.out.println("Google sign-in: " + googleResult.get());

        C1ConnectorAppleProvider apple = connector.getC1ConnectorAppleProvider();
        Result<Object> appleResult = new Result<>();
        // The lambda receives the first and last names when the name is incomplete. The sign-in
        // result goes to appleResult.
        apple.signIn("de.tortano.signin", "app-1", activity, SERVICE, (first, last) -> System.out.println("incomplete name " + first + " " + last),
                (com.prirovan.connector.sdk.remoting.WebServiceCallback) appleResult);
        // The sign-in page appears in a dialog's WebView, which appears asynchronously, so this
        // polls until it exists.
        StandIns.await(() -> StandIns.dialogWebView() != null);
        WebView page = StandIns.dialogWebView();
        System.out.println("Apple sign-in dialog shows " + shadowOf(page).getLastLoadedUrl());
        // AppleIdPage.signIn turns the loaded URL, name and email into the redirect URL. Passing
        // that URL to the WebView's client lets the SDK catch the redirect and finish the sign-in.
        String redirect = AppleIdPage.signIn(shadowOf(page).getLastLoadedUrl(), "Dora", "Falk", "dora@example.org");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        System.out.println("Apple sign-in: " + appleResult.get());
        // Runs after the sign-in because it validates with the refresh token that flow left.
        call("validateCurrentUser (Apple refresh token)", r -> apple.validateCurrentUser(SERVICE, r));

        // A new ticket is taken first, because the message below embeds user.getServiceTicket().
        call("createServiceTicket (for a web page)", r -> connector.createServiceTicket(SERVICE, r));
        Result<Object> bridge = new Result<>();
        // The JSON has the shape a web page's auth message takes: service_id plus a session object
        // carrying the service ticket. The answer goes to bridge.
        new C1ConnectorServiceSessionMessageHandler(connector, (com.prirovan.connector.sdk.remoting.WebServiceCallback) bridge).auth(
                "{\"service_id\":\"" + SERVICE + "\",\"session\":{\"service_ticket\":\"" + user.getServiceTicket() + "\"}}");
        System.out.println("Android.auth(...): " + bridge.get());

        System.out.println("== 1. (end) terminate and delete");
        call("terminateServiceSession", r -> web.terminateServiceSession(user.getSessionId(), user.getSessionServiceId(), r));
        // A new global session is needed because the service session just ended. It logs in with
        // the changed login name and password.
        call("createGlobalSession", r -> web.createGlobalSession("anna.berg", "secret-2", null, "app", "6.7.4", null, true, r));
        // The session id is kept in a local so deleteUser and the terminate after it use the id
        // from this login, whatever the user model holds afterwards.
        String lastSession = user.getSessionId();
        call("deleteUser", r -> web.deleteUser(lastSession, r));
        // Terminating a session whose user was deleted exercises the tolerated 404 path.
        call("terminateGlobalSession (its user is gone: 404 tolerated)", r -> web.terminateGlobalSession(lastSession, r));
        System.out.println("user model after: user " + user.getUserId() + ", tracking id " + user.getTrackingId());

        System.out.println("== 5. (end) the backend is gone: the stored offers");
        // The backend is stopped before the refresh, so the provider can only answer with the
        // offers stored by the earlier refresh.
        backend.stop();
        Result<C1ConnectorRefreshedInAppOffers> cached = new Result<>();
        connector.getInAppOfferProvider().setOnRefreshInAppOffersListener(cached);
        connector.getInAppOfferProvider().refreshInAppOffers(C1ConnectorProductSyncTrigger.MANUAL);
        System.out.println("refreshInAppOffers: " + cached.get());
        sntp.stop();
        // The files come from the verbose file target set in logSettings.
        System.out.println("== 9. log files: " + Arrays.toString(com.prirovan.connector.sdk.util.FileUtil.getLogFiles(activity))
                + " (mvn -q test -Dtest=Launcher -Dactivity=com.prirovan.connector.sdk.activity.LogActivity shows the viewer)");
    }

    // Prints the label with the value StandIns.call returns. A PreferencesException is printed in
    // its place; any other exception propagates and fails the test.
    private static void call(String label, StandIns.Call call) throws Exception {
        try {
            System.out.println(label + ": " + StandIns.call(call));
        } catch (PreferencesException e) {
            System.out.println(label + ": " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Loads the class named in the intent's component so Robolectric can build that activity.
        // The intent needs an explicit component.
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }

}
