/*
 * Tests for the side menu, its panels and the in-app web pages. Each test starts MainActivity
 * through BaseApps.start, then works on fragments found by tag or on the page in the overlay
 * container. The helpers fragment, click and page idle before they read, so fragment transactions
 * and loads are finished when the next line checks them. offline removes the active network, so
 * later clicks take the no-network path. Results are read back from web-view shadows, started
 * intents, preferences and singletons such as PushPreferences, StorageSettings and UserAccount.
 * Some tests call the C1 server directly over HTTP through serviceTicket and post to create a
 * signed-in user.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.baseapp.events.NavigateEvent;
import com.obnomex.baseapp.events.ResetHomeEvent;
import com.obnomex.baseapp.managers.PushPreferences;
import com.obnomex.baseapp.managers.StorageSettings;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.baseapp.view.BoardingViewFragment;
import com.obnomex.baseapp.view.BurgerMenuFragment;
import com.obnomex.baseapp.view.JsBridge;
import com.obnomex.baseapp.view.RegisterViewFragment;
import com.obnomex.baseapp.view.Section;
import com.google.android.gms.auth.api.signin.StandInSignInActivity;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.StorageManager;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.storage.ZipStorage;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static host.Launcher.idle;
import static host.Launcher.idleUntil;

/** The side menu, its panels and the in-app web pages, from the app's start (issue 9's jobs). */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloneApp.class)
public class MenuTest {

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs the shared BaseApps setup once for the class, before any test starts the screen.
        BaseApps.standIns();
    }

    /**
     * Idles first so pending fragment commits are applied. It returns null when no fragment has
     * the tag.
     */
    private static Fragment fragment(MainActivity activity, String tag) {
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Clicks the view with that id inside the fragment's view, then idles so new panels and loads
     * exist for the next line.
     */
    private static void click(Fragment fragment, int id) {
        fragment.requireView().findViewById(id).performClick();
        idle();
    }

    /**
     * With no active network info, the app's connectivity checks see no network. No helper here
     * restores the network, so it stays off for the rest of the test.
     */
    private static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** The web view of the page on top (overlay). */
    private static WebView page(MainActivity activity) {
        // Returns the inAppWebView of the fragment now in the overlay container. It throws if that
        // container is empty or the fragment has no view.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.overlay_container).requireView()
                .findViewById(R.id.inAppWebView);
    }

    @Test
    public void job1_sideMenuSearchesOnlineAndNeedsTheNetworkForContentPages() throws Exception {
        MainActivity activity = BaseApps.start(null);
        Fragment menu = fragment(activity, BurgerMenuFragment.TAG);
        assertEquals(View.VISIBLE, menu.requireView().findViewById(R.id.burger_menu_online_section).getVisibility());
        List<String> urls = new ArrayList<>();
        // The listener returns the negation of add, which is false after a successful add. As
        // EventBusTest shows, a false return drops the listener, so urls keeps only the first
        // ResetHomeEvent.
        EventBus.subscribe(ResetHomeEvent.EVENT_NAME, (name, data) -> !urls.add(((ResetHomeEvent) data).getUrl())); // once
        ((EditText) menu.requireView().findViewById(R.id.burger_menu_search_edit)).setText("a b");
        // The search text "a b" is form-encoded to "a+b" and appended to the onlineSearchURL
        // config parameter.
        click(menu, R.id.burger_menu_search_btn);
        assertEquals(App.get().getAppData().getConfig().getParam("onlineSearchURL") + "a+b", urls.get(0));

        // The imprint button opens an overlay page that loads the imprintUrl config parameter.
        click(menu, R.id.burger_menu_imprint_btn);
        assertEquals(App.get().getAppData().getConfig().getParam("imprintUrl"), shadowOf(page(activity)).getLastLoadedUrl());
        offline();
        // Offline, the privacy button adds a no_network_dialog to the menu's child fragment
        // manager instead of loading a page.
        click(menu, R.id.burger_menu_privacy_btn);
        assertNotNull(menu.getChildFragmentManager().findFragmentByTag("no_network_dialog"));
    }

    @Test
    public void job2_feedbackMailGoesToTheLanguagesAddressWithTheAppData() throws Exception {
        MainActivity activity = BaseApps.start(null);
        activity.showFeedbackSection();
        // The feedback panel is found by its class-name tag, and its button starts the mail
        // intent.
        click(fragment(activity, "BurgerMenuFeedbackSectionFragment"), R.id.burger_menu_feedback_btn);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is the feedback address for English, the language of the test run.
        assertEquals("feedback-en@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body carries an "App-Version: " line with the app's version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT)
                .contains("App-Version: " + com.obnomex.baseapp.base.BaseApp.getInstance().getAppVersion()));
    }

    @Test
    public void job3_settingsStoreTheStartSectionAndRestoreNeedsTheNetwork() throws Exception {
        MainActivity activity = BaseApps.start(null);
        activity.showSettingsSection();
        Fragment settings = fragment(activity, "BurgerMenuSettingsFragment");
        // The e-paper start button stores "ePaper" in startSectionManagerPref, the preference the
        // next start reads.
        click(settings, R.id.burger_item_start_section_epaper_btn);
        assertEquals("ePaper", activity.getSharedPreferences("startSectionManagerPref", Context.MODE_PRIVATE)
                .getString("spParamStartSection", null));
        offline();
        // Offline, restore shows a no_network_dialog in the settings fragment's child fragments.
        click(settings, R.id.burger_menu_restore_btn);
        assertNotNull(settings.getChildFragmentManager().findFragmentByTag("no_network_dialog"));
    }

    @Test
    public void job4_pushSwitchIsStoredForItsTopic() throws Exception {
        MainActivity activity = BaseApps.start(null);
        activity.showSettingsSection();
        click(fragment(activity, "BurgerMenuSettingsFragment"), R.id.burger_menu_push_settings_btn);
        Fragment push = fragment(activity, "BurgerMenuPushOptionsFragment");
        // The topic's current state is read first, so the test works whichever way the switch
        // starts.
        boolean before = PushPreferences.INSTANCE.isEnabled(PushPreferences.PushTopic.BERLIN);
        // Switch 4 is bound to the BERLIN topic. One click flips both the stored preference and
        // the switch.
        click(push, R.id.burger_push_switch_4);
        assertEquals(!before, PushPreferences.INSTANCE.isEnabled(PushPreferences.PushTopic.BERLIN));
        assertEquals(!before, ((CompoundButton) push.requireView().findViewById(R.id.burger_push_switch_4)).isChecked());
        offline(); // the switch jumps back and nothing is stored
        // Offline, the click changes nothing: both the preference and the switch still equal the
        // negation of before.
        click(push, R.id.burger_push_switch_4);
        assertEquals(!before, PushPreferences.INSTANCE.isEnabled(PushPreferences.PushTopic.BERLIN));
        assertEquals(!before, ((CompoundButton) push.requireView().findViewById(R.id.burger_push_switch_4)).isChecked());
    }

    @Test
    public void job5_storagePanelAddsTheLocationsAndStoresTheLimitOnClose() throws Exception {
        MainActivity activity = BaseApps.start(null);
        StorageManager.StorageLocation[] locations = StorageManager.getInstance().getStorageLocations(false);
        // This setup has exactly two storage locations, and the loop writes into each of them.
        assertEquals(2, locations.length);
        for (int i = 0; i < 2; i++) {
            File zips = new File(locations[i].getPath(), ".zips");
            zips.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(zips, "part" + i))) {
                // Writes 1000 bytes into the first location's .zips and 24 bytes into the
                // second's. The panel sums both locations, 1024 bytes, and shows them as "1.0 KB".
                out.write(new byte[i == 0 ? 1000 : 24]);
            }
        }
        click(fragment(activity, BurgerMenuFragment.TAG), R.id.burger_menu_storage_btn);
        Fragment storage = fragment(activity, "BurgerMenuStorageFragment");
        TextView size = storage.requireView().findViewById(R.id.burger_item_storage_options_downloaded_issue_size_label);
        // The size label is filled asynchronously, so the test waits for text before comparing.
        idleUntil(() -> size.getText().length() > 0);
        assertEquals("Belegter Speicher: 1.0 KB", size.getText().toString());
        // With the two locations present, the move-to-SD button is shown.
        assertEquals(View.VISIBLE, storage.requireView().findViewById(R.id.burger_menu_storage_move_to_sd_btn).getVisibility());
        ((android.widget.SeekBar) storage.requireView().findViewById(R.id.burger_item_storage_options_seek_bar)).setProgress(4);
        // Seek-bar progress 4 is stored as limit 5, but only when the panel is closed.
        click(storage, R.id.burger_menu_close_btn);
        assertEquals(5, StorageSettings.INSTANCE.getStorageLimit());
    }

    @Test
    public void storageMoveTakesTheStoredIssuesAlongAndHoldsAtTheNextStart() throws Exception {
        MainActivity activity = BaseApps.start(null);
        Issue free = App.get().getSessionInfo().findIssue(1001);
        // A free issue is downloaded first so there is stored content to move.
        activity.openIssue(free);
        idleUntil(() -> App.get().getDocument(free).getState() == ContentStore.STATE_COMPLETE);
        // Keeps the zip directory from before the move, so the test can check the old copy is gone
        // and can restore it below.
        File before = ZipStorage.getZipDir();
        // The target of the move is the .zips folder of the first storage location.
        File internal = new File(StorageManager.getInstance().getStorageLocations(false)[0].getPath(), ".zips");

        click(fragment(activity, BurgerMenuFragment.TAG), R.id.burger_menu_storage_btn);
        click(fragment(activity, "BurgerMenuStorageFragment"), R.id.burger_menu_storage_move_to_sd_btn);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The move runs asynchronously and ends when ZipStorage's directory becomes the internal
        // folder.
        idleUntil(() -> internal.equals(ZipStorage.getZipDir()));
        assertFalse(new File(before, free.getDocId()).exists());
        activity.openIssue(free);
        // Reopening the moved issue starts the reader with a file path under the internal folder,
        // and that file exists.
        String pdf = shadowOf(activity).getNextStartedActivity().getStringExtra(PdfReaderBaseActivity.EXTRA_FILE_PATH);
        assertTrue(pdf, pdf.startsWith(internal.getPath()) && new File(pdf).exists());

        ZipStorage.setZipDir(before); // the next start: the app's default, then the stored choice
        // Running init again must read the stored choice and point ZipStorage back at the internal
        // folder.
        StorageManager.init(RuntimeEnvironment.getApplication());
        assertEquals(internal, ZipStorage.getZipDir());
    }

    @Test
    public void job6_userInfoShowsTheAccountAndLogsOutOnThePage() throws Exception {
        MainActivity activity = BaseApps.start(null);
        // Sets a user id and session id on the connector's user model. UserAccount.refresh then
        // picks them up as a signed-in account.
        com.prirovan.connector.sdk.model.UserModel user = com.obnomex.baseapp.connector.AdViewCache.getInstance().getConnector()
                .getModelContext().getUserModel();
        user.setUserId("u-7");
        user.setSessionId("gs-7");
        UserAccount.INSTANCE.refresh();
        Fragment menu = fragment(activity, BurgerMenuFragment.TAG);
        // Only with an account is the user-info button visible. The panel's title then reads
        // "Angemeldet als " followed by the user id.
        assertEquals(View.VISIBLE, menu.requireView().findViewById(R.id.burger_menu_sso_user_info_btn).getVisibility());
        click(menu, R.id.burger_menu_sso_user_info_btn);
        Fragment info = fragment(activity, "BurgerMenuUserInfoFragment");
        assertEquals("Angemeldet als u-7",
                ((TextView) info.requireView().findViewById(R.id.burger_user_info_title)).getText().toString());
        // Logout loads the logoutUrl_v2 config parameter in the overlay page.
        click(info, R.id.burger_user_info_logout_btn);
        assertEquals(App.get().getAppData().getConfig().getParam("logoutUrl_v2"), shadowOf(page(activity)).getLastLoadedUrl());
    }

    @Test
    public void job7_webPageLoadsKeysUrlsAndHtmlAndHandsOnOtherLinks() throws Exception {
        MainActivity activity = BaseApps.start(null);
        activity.openWebView("https://news.example/a");
        WebView web = page(activity);
        // URLs are loaded with the X-HCF-Service header set to "Checkpoint".
        assertEquals("Checkpoint", shadowOf(web).getLastAdditionalHttpHeaders().get("X-HCF-Service"));
        // The web view client hands a tel: link to the dialer as ACTION_DIAL instead of loading
        // it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+4930123");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // A string that is not a URL is loaded as HTML data, unchanged.
        activity.openWebView("<p>Hallo</p>");
        assertEquals("<p>Hallo</p>", shadowOf(page(activity)).getLastLoadData().data);
        offline();
        // Offline, the page container shows its no-network text instead of the page.
        activity.openWebView("https://news.example/b");
        assertEquals(View.VISIBLE, ((View) page(activity).getParent()).findViewById(R.id.inAppWebViewErrorNoNetworkText).getVisibility());
    }

    /** A user of the C1 stand-in signed in as on the SSO page: the service ticket that the page hands to the app. */
    private static String serviceTicket() throws Exception {
        // Registers a new user at the C1 API, opens a global session with the same login and asks
        // for a service ticket for the configured service id. The ticket is what the login page
        // passes to the app.
        String api = BaseApps.c1().getApiBaseUrl();
        // The login name carries nanoTime, so every call registers a different user at the same
        // server.
        String login = "{\"login_name\":\"lea" + System.nanoTime() + "\",\"password\":\"pw\"}";
        post(api + "user/register", login);
        String session = new JSONObject(post(api + "auth/global_session", login)).getJSONObject("session").getString("id");
        return new JSONObject(post(api + "auth/service_ticket", "{\"session_id\":\"" + session + "\",\"service_id\":\""
                + CloneConfig.current.c1ServiceId + "\"}")).getString("service_ticket");
    }

    /**
     * Sends the JSON body with a POST and returns the response body. getInputStream throws on an
     * HTTP error status, which fails the calling test.
     */
    private static String post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void job8_loginPageSignsInThroughTheBridgeAndGetsTheSessionCookies() throws Exception {
        MainActivity activity = BaseApps.start(null);
        // The login page loads loginUrl_v2 with the X-TSP-Context header set to "app".
        activity.openLogin();
        WebView web = page(activity);
        String loginUrl = App.get().getAppData().getConfig().getParam("loginUrl_v2");
        assertEquals(loginUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals("app", shadowOf(web).getLastAdditionalHttpHeaders().get("X-TSP-Context"));
        // A mailto link is handed to the mail app as ACTION_SENDTO instead of being loaded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:abo@dailyreports.example"); // the mail app
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("appInterface");
        // auth gets the service id and a fresh ticket as JSON. The sign-in completes
        // asynchronously, so the test waits for isLoggedIn.
        bridge.auth("{\"service_id\":\"" + CloneConfig.current.c1ServiceId + "\",\"session\":{\"service_ticket\":\"" + serviceTicket() + "\"}}");
        idleUntil(() -> UserAccount.INSTANCE.isLoggedIn());
        // A page start on the login URL sets the session cookies: cresid_tsp-web equal to the web
        // session id, and creid.
        shadowOf(web).getWebViewClient().onPageStarted(web, loginUrl, null);
        String cookies = CookieManager.getInstance().getCookie(loginUrl);
        assertTrue(cookies, cookies.contains("cresid_tsp-web=" + UserAccount.INSTANCE.getWebSessionId()));
        assertTrue(cookies, cookies.contains("creid="));
    }

    @Test
    public void purchaseOnTheOnboardingPageGoesOnlineAndGoogleLinksSignInNatively() throws Exception {
        MainActivity activity = BaseApps.start(null);
        // The onboarding page's web view is taken before the event, because the register page
        // replaces it on top.
        WebView web = page(activity); // the onboarding page of the first start
        List<Section> sections = new ArrayList<>();
        // Returns false after adding, so the listener sees only the first NavigateEvent, as in
        // job1.
        EventBus.subscribe(NavigateEvent.EVENT_NAME, (name, data) -> !sections.add(((NavigateEvent) data).getSection())); // once
        // The purchase-success event, posted by name, navigates to ONLINE_HOME. For a user who is
        // not registered, it then puts RegisterViewFragment in the overlay.
        EventBus.post("evSSOGPPurchaseSuccess", null);
        idle();
        assertEquals(Section.ONLINE_HOME, sections.get(0));
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.overlay_container) instanceof RegisterViewFragment); // not registered
        // A Google OAuth URL opened in the page is not loaded there. Instead the native sign-in
        // activity is started for a result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://accounts.google.com/o/oauth2/v2/auth?scope=email");
        assertEquals(StandInSignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pageErrorShowsItsMessageAndOkGoesBack() throws Exception {
        MainActivity activity = BaseApps.start(null);
        // The subscription page goes on top of the onboarding page, and its bridge reports the
        // error.
        activity.openSubscription();
        ((JsBridge) shadowOf(page(activity)).getJavascriptInterface("appInterface")).showError("Kauf nicht möglich", null);
        idle();
        // one message, by the page on top (not by the online sections' pages and the onboarding page under it too)
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(android.R.id.message) instanceof TextView
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString().equals("Kauf nicht möglich")).count());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // button1 is the dialog's positive button. Pressing it closes the subscription page
        // without finishing the activity.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        // the page under it is the onboarding page of the first start
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.overlay_container) instanceof BoardingViewFragment);
        assertFalse(activity.isFinishing());
    }
}
