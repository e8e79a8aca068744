/*
 * Robolectric tests that start MainActivity through BaseApps.start, with no link or with a
 * deep-link string, and check what the screen then shows: which section container is visible,
 * which fragments exist under their tags, what the web views loaded, which intents were started
 * and which events reached the EventBus. Asynchronous work is waited out with idle and idleUntil
 * from host.Launcher before each assertion. Some tests start a second activity in the same test to
 * see state kept from the first, such as the stored start section. Process-wide objects such as
 * AppConfig.instance, IssueModel and Batch.User are read directly, and tracked events are checked
 * with contains rather than equality.
 */
package com.obnomex.baseapp;

import static host.Launcher.idle;
import static host.Launcher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.batch.android.Batch;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.consent.AppSessionHolder;
import com.obnomex.baseapp.events.ErrorEvent;
import com.obnomex.baseapp.events.OpenUrlEvent;
import com.obnomex.baseapp.events.SectionChangedEvent;
import com.obnomex.baseapp.managers.FeedbackInfo;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.baseapp.model.IssueModel;
import com.obnomex.baseapp.view.BoardingViewFragment;
import com.obnomex.baseapp.view.BurgerMenuSettingsFragment;
import com.obnomex.baseapp.view.GlobalSearchFragment;
import com.obnomex.baseapp.view.InAppWebViewFragment;
import com.obnomex.baseapp.view.JsBridge;
import com.obnomex.baseapp.view.OnlineHomeFragment;
import com.obnomex.baseapp.view.Section;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The native app's main screen, started as the Launcher starts it: one test per job of issue 7. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloneApp.class)
public class MainScreenTest {

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs the shared BaseApps setup once for the class, before any test calls BaseApps.start.
        BaseApps.standIns();
    }

    /**
     * Finds the fragment by tag and reads its inAppWebView's URL. A missing tag or a view not yet
     * created ends in a NullPointerException, so callers idle before calling it.
     */
    private static String url(MainActivity activity, String tag) {
        return ((WebView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.inAppWebView)).getUrl();
    }

    @Test
    public void job1_startBuildsTheConfigShowsTheStartSectionTheKioskAndTheOnboardingOnce() throws Exception {
        MainActivity activity = BaseApps.start(null);
        // The kiosk count checked below needs the issues to be loaded, and the extra idle then
        // drains whatever the load queued on the main looper.
        idleUntil(() -> IssueModel.getInstance().isLoaded());
        idle();

        // The built config takes its server from the p4p.server system property, so that property
        // must be set before the start.
        assertEquals(System.getProperty("p4p.server"), AppConfig.instance.serverUrl);
        assertEquals("EPaperUni", AppConfig.instance.appId);
        assertNotNull(PushManager.getInstance());
        // With no stored start section, the online section is shown and the e-paper section is
        // GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.section_online).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.section_e_paper).getVisibility());
        assertTrue(url(activity, OnlineHomeFragment.TAG).endsWith("pages/online.html"));
        // The kiosk list must have more than three entries once the issues are loaded.
        assertTrue(((RecyclerView) activity.findViewById(R.id.kioskRecyclerView)).getAdapter().getItemCount() > 3);
        // The first start shows the onboarding fragment.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BoardingViewFragment.TAG));

        // commit writes the choice synchronously, so the second start reads it. "ePaper" is the
        // value the settings panel stores, as MenuTest job3 shows.
        App.get().getSharedPreferences("startSectionManagerPref", Context.MODE_PRIVATE).edit()
                .putString("spParamStartSection", "ePaper").commit();
        MainActivity again = BaseApps.start(null);
        assertEquals(View.VISIBLE, again.findViewById(R.id.section_e_paper).getVisibility());
        // Onboarding appears only on the first start, so the second activity has no
        // BoardingViewFragment.
        assertNull(again.getSupportFragmentManager().findFragmentByTag(BoardingViewFragment.TAG));
    }

    @Test
    public void job2_topBarAndBottomBarsNavigate() throws Exception {
        MainActivity activity = BaseApps.start(null);
        List<Section> sections = new ArrayList<>();
        // Records each SectionChangedEvent in order. The expected list at the end of the test
        // shows that the top-bar clicks post no such event.
        EventBus.subscribe(SectionChangedEvent.EVENT_NAME, (name, data) -> sections.add(((SectionChangedEvent) data).getSection()));

        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);
        // The drawer only moves when the looper clock advances and computeScroll is called. The
        // loop gives it 30 × 20 ms = 600 ms of simulated time before it is checked.
        activity.findViewById(R.id.top_bar_menu_btn).performClick();
        for (int i = 0; i < 30; i++) { // the drawer slides in as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // After the e-paper tab and the archive tab, the archive container is VISIBLE and the home
        // container is INVISIBLE rather than GONE.
        activity.findViewById(R.id.top_bar_epaper_btn).performClick();
        activity.findViewById(R.id.bottom_bar_kiosk_archive).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.section_e_paper).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.kiosk_archive_container).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.kiosk_home_container).getVisibility());
        // The message argument prints the whole list of tracked events if the screen visit was not
        // tracked.
        assertTrue(Batch.User.getTrackedEvents().toString(), Batch.User.getTrackedEvents().contains("visited_screens:ausgaben"));

        // Clicking the logo returns the e-paper section to its kiosk home container.
        activity.findViewById(R.id.top_bar_logo).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.kiosk_home_container).getVisibility());

        activity.findViewById(R.id.top_bar_online_btn).performClick();
        activity.findViewById(R.id.bottom_bar_online_settings).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.section_online).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BurgerMenuSettingsFragment.TAG));
        assertEquals(List.of(Section.KIOSK_ARCHIVE, Section.KIOSK_HOME, Section.SETTINGS), sections);
    }

    @Test
    public void job3_openIssueChecksAccessDownloadsThenOpensTheReaderWithTheAppsExtras() throws Exception {
        MainActivity activity = BaseApps.start(null);
        // Issue 1002 is the one without free access, as the variable names say, and 1001 is the
        // free one.
        Issue paid = App.get().getSessionInfo().findIssue(1002);
        Issue free = App.get().getSessionInfo().findIssue(1001);

        // Opening an issue the user may not read loads the subscription page in the in-app web
        // view, and nothing is downloaded: needsDownload stays true.
        activity.openIssue(paid);
        idle();
        assertTrue(url(activity, InAppWebViewFragment.TAG).endsWith("pages/abo.html"));
        assertTrue(App.get().needsDownload(paid));

        activity.openIssue(free);
        // The first open of the free issue starts a download. The test waits until its document
        // reaches STATE_COMPLETE, and the download is tracked as an event.
        idleUntil(() -> App.get().getDocument(free).getState() == ContentStore.STATE_COMPLETE);
        assertTrue(Batch.User.getTrackedEvents().contains("downloaded_issue"));

        // Once the issue is stored, the next open starts PdfActivity directly.
        // getNextStartedActivity takes that intent off the queue.
        activity.openIssue(free);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(free.getTitle(), reader.getStringExtra("PDF_BURGER_TITLE"));
        // The date extra is formatted as two-digit day, two-digit month and four-digit year,
        // separated by dots.
        assertEquals("03.06.2024", reader.getStringExtra("PDF_BURGER_DATE"));
        assertTrue(reader.getBooleanExtra("extra_ads_enabled", false));
        assertTrue(reader.getStringExtra("extra_article_share_url").endsWith("/share"));

        App.get().getContentStore(free).markComplete(0); // the server has a newer version
        // Because of the version change just above, opening now shows an AlertDialog instead of
        // starting the reader. Picking list position 1 then starts PdfActivity.
        activity.openIssue(free);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // open the stored copy
        assertEquals(PdfActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job4_deepLinksOpenTheOnlinePageOrTheEpaper() throws Exception {
        // The path after the online host of the custom-scheme link is loaded as an https URL in
        // the online home page.
        MainActivity activity = BaseApps.start("dailyreports://online/www.dailyreports.example/politik");
        // The progress view turning GONE is the sign that the link has been handled.
        idleUntil(() -> activity.findViewById(R.id.main_progress_view).getVisibility() == View.GONE);
        assertEquals("https://www.dailyreports.example/politik", url(activity, OnlineHomeFragment.TAG));

        // A plain web link is loaded on the same domain with the host prefixed by "m.", keeping
        // the path.
        MainActivity web = BaseApps.start("https://www.dailyreports.example/sport");
        idleUntil(() -> web.findViewById(R.id.main_progress_view).getVisibility() == View.GONE);
        assertEquals("https://m.dailyreports.example/sport", url(web, OnlineHomeFragment.TAG));

        // The epaper link shows the e-paper section instead of loading a page.
        MainActivity epaper = BaseApps.start("drp://epaper/");
        idleUntil(() -> epaper.findViewById(R.id.main_progress_view).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, epaper.findViewById(R.id.section_e_paper).getVisibility());
    }

    @Test
    public void job5_pageEventsShareRedeemOpenAndConsent() throws Exception {
        MainActivity activity = BaseApps.start(null);
        // The bridge is taken from the shadow of the overlay's web view, so its methods can be
        // called here as page script would call them.
        JsBridge page = (JsBridge) shadowOf((WebView) activity.getSupportFragmentManager().findFragmentById(R.id.overlay_container)
                .requireView().findViewById(R.id.inAppWebView)).getJavascriptInterface("appInterface"); // the onboarding page's

        // Two shares in a row start only one chooser: the second call starts nothing, as the
        // following null shows.
        page.share("Titel", "https://example.org/a");
        page.share("Titel", "https://example.org/a");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // popup shows a dialog and also stores the code as the "code" property of the tracking id
        // at the C1 server.
        page.popup("Code eingelöst", "SUMMER24");
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String trackingId = com.obnomex.baseapp.connector.AdViewCache.getInstance().getTrackingId();
        String property = "";
        // Polls that property every 50 ms for at most 20 s, idling each round so the app's queued
        // request can run. Read failures before the property exists are swallowed.
        for (long end = System.currentTimeMillis() + 20_000; !property.contains("SUMMER24") && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            try (InputStream in = new URL(BaseApps.c1().getApiBaseUrl() + "tracking/" + trackingId + "/properties/code").openStream()) {
                property = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception notYet) {
                // not set yet
            }
        }
        assertTrue(property, property.contains("SUMMER24"));

        List<ErrorEvent> errors = new ArrayList<>();
        EventBus.subscribe(ErrorEvent.EVENT_NAME, (name, data) -> errors.add((ErrorEvent) data));
        // The purchase cannot complete and is reported as an ErrorEvent. The test only waits for
        // one to arrive.
        page.purchase("epaper.monthly");
        idleUntil(() -> !errors.isEmpty()); // the store stand-in cannot sell

        // The custom tab is started with the URL as data and a headers bundle carrying
        // X-HCF-Service.
        page.openCustomTab("https://example.org/abo");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/abo", tab.getDataString());
        assertEquals("Checkpoint", tab.getBundleExtra("com.android.browser.headers").getString("X-HCF-Service"));

        // With notifications switched off, accepting consent gives Batch consent, requests
        // POST_NOTIFICATIONS and stores that the app asked.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        activity.findViewById(R.id.accept_all_btn).performClick();
        idle();
        assertTrue(AppSessionHolder.hasConsent(AppSessionHolder.Vendor.BATCH));
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(App.getPrefs().getBoolean("spCmpAskedForNotificationsPermission", false));
    }

    @Test
    public void job5_aRecreatedScreenHandlesThePagesEventsOnceAndResultsReachItsFragments() throws Exception {
        MainActivity old = BaseApps.start(null);
        old.recreate();
        idle();
        while (shadowOf(old).getNextStartedActivity() != null) ; // what the start opened
        // One OpenUrlEvent must start exactly one activity with the URL as its data, even though
        // two activities have existed.
        EventBus.post(OpenUrlEvent.EVENT_NAME, new OpenUrlEvent("https://example.org/imprint"));
        assertEquals("https://example.org/imprint", shadowOf(old).getNextStartedActivity().getDataString());
        assertNull(shadowOf(old).getNextStartedActivity()); // not by the destroyed screen as well

        // a result for another request code than the app's own goes on to its fragment (registry)
        MainActivity activity = BaseApps.start(null);
        List<Integer> results = new ArrayList<>();
        // Registers a StartActivityForResult under the key "pick" in the activity's own registry
        // and launches it. receiveResult then feeds RESULT_OK back for the started intent, so the
        // callback list becomes [RESULT_OK].
        activity.getActivityResultRegistry().register("pick", new ActivityResultContracts.StartActivityForResult(),
                result -> results.add(result.getResultCode())).launch(new Intent(Intent.ACTION_PICK));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(List.of(Activity.RESULT_OK), results);
    }

    @Test
    public void job6_appLoadedFillsFeedbackAndProductMappingAndRequestsTheInterstitialOnce() throws Exception {
        BaseApps.start(null);
        // Refreshing access triggers the app-loaded work, and the test waits until the app state
        // stops loading.
        UserAccount.INSTANCE.refreshAccess();
        idleUntil(() -> !App.get().getAppState().isLoading());
        idle();

        assertEquals("5", FeedbackInfo.INSTANCE.ratingDownload);
        assertEquals(BaseApp.getInstance().getAppVersion(), FeedbackInfo.INSTANCE.appVersion);
        // Known product ids are mapped, as "epaper.monthly" to "sku.monthly", and an unknown id
        // such as "other" comes back unchanged.
        assertEquals("sku.monthly", ConfigHolder.mapProductId("epaper.monthly"));
        assertEquals("other", ConfigHolder.mapProductId("other"));
        // The start and the refresh together make exactly one interstitial request, and its
        // targeting marks a non-subscriber with the string "false".
        assertEquals(1, AdManagerInterstitialAd.getRequests().size());
        assertEquals("false", AdManagerInterstitialAd.getRequests().get(0).getCustomTargeting().get("tsApp_isSubscriber"));
    }

    @Test
    public void job7_backClosesSearchThenOverlaysThenFinishes() throws Exception {
        MainActivity activity = BaseApps.start(null);
        activity.findViewById(R.id.top_bar_epaper_btn).performClick();
        // In the e-paper section, showing search results adds GlobalSearchFragment on top of the
        // onboarding overlay.
        activity.showSearchResults("Rathaus");
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(GlobalSearchFragment.TAG));

        // The first back removes only the search; the onboarding overlay stays.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(GlobalSearchFragment.TAG));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BoardingViewFragment.TAG));

        // The second back removes the onboarding overlay, and the activity keeps running.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(BoardingViewFragment.TAG));
        assertFalse(activity.isFinishing());

        // With nothing left to close, the third back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
