/*
 * Acts as the app's single host screen, switching between an e-paper kiosk area and an online news
 * area and routing app-wide events into UI changes. Static fields hold the mode (appState), the
 * active kiosk and online sections and the overlay flag, so they survive recreation of the
 * activity and drive which tagged container view is visible. onCreate builds the tagged container
 * lists and the tab fragments, and onResume subscribes the shared eventListener to most event
 * names. onAppLoaded runs once base data has loaded and, at most once per process, requests an
 * interstitial ad. Every screen change goes through navigateTo, switchToEpaper/switchToOnline or
 * the show*Section methods, which all work by tag-matching the container views.
 */
package com.obnomex.baseapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.batch.android.Batch;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obnomex.baseapp.base.BaseActivity;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.connector.AdViewCache;
import com.obnomex.baseapp.connector.UserProfile;
import com.obnomex.baseapp.consent.AppSessionHolder;
import com.obnomex.baseapp.content.Article;
import com.obnomex.baseapp.bookmarks.BookmarksManager;
import com.obnomex.baseapp.content.ContentCleanup;
import com.obnomex.baseapp.content.DataMigration;
import com.obnomex.baseapp.content.IssueHelper;
import com.obnomex.baseapp.content.ShareData;
import com.obnomex.baseapp.events.AccessRefreshEvent;
import com.obnomex.baseapp.events.AppStateChangedEvent;
import com.obnomex.baseapp.events.ArticleLoadRequestEvent;
import com.obnomex.baseapp.events.ConsentChangedEvent;
import com.obnomex.baseapp.events.HomeSelectedEvent;
import com.obnomex.baseapp.events.InAppWebViewRequestEvent;
import com.obnomex.baseapp.events.LogoutRequestEvent;
import com.obnomex.baseapp.events.MenuSectionSelectedEvent;
import com.obnomex.baseapp.events.NavigateEvent;
import com.obnomex.baseapp.events.OnlineHomeShownEvent;
import com.obnomex.baseapp.events.OpenCustomTabEvent;
import com.obnomex.baseapp.events.OpenOnlineUrlEvent;
import com.obnomex.baseapp.events.OpenUrlEvent;
import com.obnomex.baseapp.events.OverlayStateEvent;
import com.obnomex.baseapp.events.PopupEvent;
import com.obnomex.baseapp.events.PurchaseRequestEvent;
import com.obnomex.baseapp.events.ResetHomeEvent;
import com.obnomex.baseapp.events.SectionChangedEvent;
import com.obnomex.baseapp.events.SsoTaskFinishedEvent;
import com.obnomex.baseapp.events.TicketsMigrationEvent;
import com.obnomex.baseapp.managers.AboStatusUpdater;
import com.obnomex.baseapp.managers.FeedbackInfo;
import com.obnomex.baseapp.managers.PushPreferences;
import com.obnomex.baseapp.managers.StartSection;
import com.obnomex.baseapp.managers.StorageSettings;
import com.obnomex.baseapp.managers.TicketsMigration;
import com.obnomex.baseapp.managers.Tracker;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.baseapp.view.ArchiveFragment;
import com.obnomex.baseapp.view.ArticleBottomBar;
import com.obnomex.baseapp.view.BoardingViewFragment;
import com.obnomex.baseapp.view.BottomBarListener;
import com.obnomex.baseapp.view.BurgerMenuFeedbackSectionFragment;
import com.obnomex.baseapp.view.BurgerMenuFragment;
import com.obnomex.baseapp.view.BurgerMenuSettingsFragment;
import com.obnomex.baseapp.view.CalendarFragment;
import com.obnomex.baseapp.view.CalendarResultFragment;
import com.obnomex.baseapp.view.DefaultWebViewClient;
import com.obnomex.baseapp.view.Dialogs;
import com.obnomex.baseapp.view.GlobalSearchFragment;
import com.obnomex.baseapp.view.InAppOnlineFragment;
import com.obnomex.baseapp.view.InAppWebViewFragment;
import com.obnomex.baseapp.view.KioskBookmarksFragment;
import com.obnomex.baseapp.view.KioskBottomBar;
import com.obnomex.baseapp.view.KioskFragment;
import com.obnomex.baseapp.view.OnlineBookmarksFragment;
import com.obnomex.baseapp.view.OnlineBottomBar;
import com.obnomex.baseapp.view.OnlineHomeFragment;
import com.obnomex.baseapp.view.OnlinePlusFragment;
import com.obnomex.baseapp.view.RegisterViewFragment;
import com.obnomex.baseapp.view.Section;
import com.obnomex.baseapp.view.SectionSwitchAnimation;
import com.obnomex.baseapp.view.TopBar;
import com.obnomex.baseapp.xmlfeatures.FeatureRegistry;
import com.obnomex.baseapp.xmlfeatures.FullscreenNewestPoiVideoManager;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.BaseLoadedEvent;
import com.obnomex.p4p.ConnectivityChecker;
import com.obnomex.p4p.model.AccessCheck;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pdf.ActivityRouter;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.download.zipdir.ZipDirDoc;
import com.obnomex.util.gui.GuiTask;
import com.prirovan.connector.sdk.model.signin.C1ConnectorGoogleProvider;

import de.tortano.epaper.android.uni.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Static guard that keeps updateConsents from starting a second wait-and-update cycle while
     * one is still pending; it is shared by every instance, so a recreated activity also sees a
     * running cycle.
     */
    private static final AtomicBoolean updateRunning = new AtomicBoolean(false);

    protected DrawerLayout drawerLayout;

    protected View progressView;
    protected TopBar topBar;
    protected KioskBottomBar kioskBottomBar;
    protected OnlineBottomBar onlineBottomBar;
    protected ArticleBottomBar articleBottomBar;

    protected View appLayout;
    protected View ePaperSectionView;
    protected View onlineSectionView;

    // 1: e-paper, 2: online
    protected static int appState = 2;
    /**
     * Static flag set by setOverlayHidden; the SSO-finished handler reads it and skips switching
     * back to online home while the overlay is hidden.
     */
    protected static boolean overlayHidden = false;

    /**
     * currentSection is the last section passed to navigateTo and is re-broadcast by
     * restoreSections; kioskSection and onlineSection hold the section shown in each area and are
     * matched against container view tags to decide visibility. kioskSection is set to null while
     * search results or the archive overlay are shown.
     */
    protected static Section currentSection = Section.ONLINE_HOME;
    protected static Section kioskSection;
    protected static Section onlineSection;

    /**
     * Tab fragments created in onCreate on a fresh start; it stays null when the activity is
     * restored from saved state, and onBackPressed then finishes instead of asking these fragments
     * to consume back.
     */
    protected List<BaseFragment> fragments;
    protected View kioskHomeContainer;
    protected View kioskArchiveContainer;
    protected View kioskBookmarksContainer;

    protected View onlineHomeContainer;
    protected View onlinePlusContainer;
    protected View onlineBookmarksContainer;
    protected View onlineSettingsContainer;

    /**
     * Container views whose tag is their Section; every visibility method walks these lists and
     * compares tags by identity against a Section value.
     */
    protected List<View> kioskViews;
    protected List<View> onlineViews;

    /**
     * Time in milliseconds of the last share sheet shown, used to drop repeated share events
     * within one second; static, so the window spans activity instances.
     */
    protected static long lastShareTime = -1L;

    /**
     * Config URLs resolved lazily on first use from the "_v2" parameter with a fallback to the
     * plain name, then cached for the life of this instance.
     */
    protected String loginUrl;
    protected String logoutUrl;
    protected String registerUrl;
    protected String aboUrl;

    /**
     * Last interstitial delivered by adLoadCallback, or null after a failed load.
     */
    protected AdManagerInterstitialAd interstitialAd;
    /**
     * Static so the interstitial is requested at most once per process, no matter how often
     * onAppLoaded runs or the activity is recreated.
     */
    protected static final AtomicBoolean adRequested = new AtomicBoolean(false);

    /**
     * Set by onAppLoaded when base data arrives in a state needing a restart; onResume then
     * repeats the restart request each time it runs.
     */
    protected AtomicBoolean restartPending = new AtomicBoolean(false);

    /**
     * Shows the interstitial at once when it arrives, so an ad appears as soon as loading finishes
     * rather than at a chosen moment.
     */
    protected final AdManagerInterstitialAdLoadCallback adLoadCallback = new AdManagerInterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull AdManagerInterstitialAd adManagerInterstitialAd) {
            interstitialAd = adManagerInterstitialAd;
            adManagerInterstitialAd.show(MainActivity.this);
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            interstitialAd = null;
        }
    };


    /**
     * Single dispatcher for all events this activity subscribes to: each branch matches the name
     * case-insensitively, casts the payload to the matching event type and returns true; unmatched
     * names also return true.
     */
    protected final EventListener eventListener = new EventListener() {
        @Override
        public boolean onEvent(String eventName, Object data) {
            // Once the activity is finishing, no event touches its views or starts activities;
            // false is returned only here.
            if (MainActivity.this.isFinishing()) {
                return false;
            }

            if ("evEventOnlineShare".equalsIgnoreCase(eventName)) {
                // Debounces repeated share events; for example a share at 5000 ms sets
                // lastShareTime, and a second event at 5800 ms gives 800 ≤ 1000 and is dropped,
                // while one at 6100 ms opens another chooser.
                if ((System.currentTimeMillis() - lastShareTime) <= 1000L) {
                    return true;
                }

                // The timestamp is taken before the payload is checked, so even a share event with
                // null data restarts the one-second window.
                lastShareTime = System.currentTimeMillis();

                Context context = MainActivity.this;
                ShareData shareData = (ShareData) data;

                try {
                    if (shareData == null || context == null) {
                        return true;
                    }

                    // Builds a plain-text ACTION_SEND intent from the payload's subject and text
                    // and wraps it in a chooser with an empty title; any failure to start it is
                    // swallowed.
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_SUBJECT, shareData.getSubject());
                    share.putExtra(Intent.EXTRA_TEXT, shareData.getText());
                    share.setType("text/plain");

                    context.startActivity(Intent.createChooser(share, ""));
                } catch (Exception ex) {
                    // ignored
                }

                return true;
            }

            if ("evInAppWebViewRequest".equalsIgnoreCase(eventName)) {
                InAppWebViewRequestEvent ev = (InAppWebViewRequestEvent) data;
                String url = ev.url;
                if (!MainActivity.this.isFinishing()) {
                    try {
                        // Online URLs requested by other screens are shown as an overlay fragment
                        // above both areas rather than by switching sections.
                        showFragment(InAppOnlineFragment.newInstance(url, false), R.id.overlay_container, false, 0, 0);
                    } catch (Exception ex) {
                        // ignored
                    }
                }
                return true;
            }

            if (PurchaseRequestEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                PurchaseRequestEvent ev = (PurchaseRequestEvent) data;
                String productId = ev.getProductId();
                // Empty or null product ids are ignored; others go through
                // ConfigHolder.mapProductId, which can use the mapping loaded in onAppLoaded,
                // before the purchase starts.
                if (productId != null && !productId.isEmpty()) {
                    String mappedId = ConfigHolder.mapProductId(productId);
                    try {
                        AdViewCache.getInstance().purchase(MainActivity.this, mappedId);
                    } catch (Exception ex) {
                        // ignored
                    }
                }
                return true;
            }

            if (OverlayStateEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                OverlayStateEvent ev = (OverlayStateEvent) data;
                // Passing the event itself lets setOverlayHidden also decide whether to show the
                // article bottom bar.
                MainActivity.this.setOverlayHidden(ev.isHidden(), ev);
                return true;
            }

            if ("evOnlineMenuItemClicked".equalsIgnoreCase(eventName)) {
                // Selection is cleared first so no online tab stays highlighted while online home
                // is shown in response to a menu item.
                MainActivity.this.onlineBottomBar.clearSelection();
                MainActivity.this.showOnlineSection(Section.ONLINE_HOME);
                return true;
            }

            if ("evDocAccessUpdated".equalsIgnoreCase(eventName)) {

                // After an access change the subscriber flag goes to tracking, and the user's
                // email, id and subscription status are copied into FeedbackInfo so later feedback
                // reports carry them.
                UserAccount user = UserAccount.INSTANCE;
                Tracker.INSTANCE.setSubscriber(user.isSubscriber());

                try {
                    FeedbackInfo feedbackInfo = FeedbackInfo.INSTANCE;
                    feedbackInfo.setUserEmail(user.getEmail());
                    feedbackInfo.setUserId(user.getUserId());
                    feedbackInfo.setAboStatus(user.getAboStatus());
                } catch (Exception ex) {
                    // ignored
                }

                return true;
            }

            if (TicketsMigrationEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                // no action needed for this event
                return true;
            }

            if (PopupEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                PopupEvent ev = (PopupEvent) data;
                MainActivity activity = MainActivity.this;
                try {
                    String code = ev.getCode();
                    if (code != null && !code.isEmpty()) {
                        // A non-empty code in the popup is handed to AdViewCache before the dialog
                        // is shown; the dialog tag is the current time, so each popup gets a
                        // distinct fragment tag.
                        AdViewCache.getInstance().submitCode(code);
                    }

                    Dialogs.GenericAlertDialog dialog = Dialogs.GenericAlertDialog.newInstance(new PopupDialogListener(activity));
                    dialog.setPositiveText(activity.getResources().getString(R.string.ok_label));
                    dialog.setMessage(ev.getMessage());
                    dialog.show(activity.getSupportFragmentManager(), "" + System.currentTimeMillis());
                } catch (Exception ex) {
                    // ignored
                }
                return true;
            }

            if ("evSSOGPPurchaseSuccess".equalsIgnoreCase(eventName)) {
                // After a successful purchase, an unregistered user gets the registration overlay
                // after a 100 ms delay; registered users get nothing here.
                if (!UserAccount.INSTANCE.isRegistered()) {
                    MainActivity.this.runDelayed(new GuiTask() {
                        @Override
                        protected void execute() {
                            MainActivity activity = MainActivity.this;
                            // Resolves registerUrl with the same "_v2"-then-plain fallback as the
                            // other config URLs; if both are missing the overlay is skipped.
                            if (activity.registerUrl == null) {
                                try {
                                    activity.registerUrl = App.getInstance().getAppData().getConfig().getParam("registerUrl_v2");
                                    if (activity.registerUrl == null) {
                                        activity.registerUrl = App.getInstance().getAppData().getConfig().getParam("registerUrl");
                                    }
                                } catch (Exception ex) {
                                    // ignored
                                }
                            }

                            String url = activity.registerUrl;
                            if (url != null) {
                                activity.showFragment(RegisterViewFragment.create(url, false), R.id.overlay_container, false, 0, 0);
                            }
                        }
                    }, 100);
                }

                return true;
            }

            if (OpenUrlEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                try {
                    OpenUrlEvent ev = (OpenUrlEvent) data;
                    // Hands the URL to whatever external app handles ACTION_VIEW; parse or start
                    // failures, such as no handler, are swallowed.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ev.getUrl()));
                    MainActivity.this.startActivity(viewIntent);
                } catch (Exception ex) {
                    // ignored
                }

                return true;
            }

            if (MenuSectionSelectedEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                MenuSectionSelectedEvent ev = (MenuSectionSelectedEvent) data;
                Section section = ev.getSection();
                MainActivity activity = MainActivity.this;
                activity.closeDrawer();
                // The drawer is closed and the back stack cleared before switching, so the chosen
                // home is not hidden under an earlier overlay; sections other than the two homes
                // only get that cleanup.
                activity.popBackStackSafely();

                switch (section) {
                    case KIOSK_HOME:
                        activity.switchToEpaper();
                        activity.topBar.setSection(StartSection.E_PAPER);
                        activity.showKioskSection(Section.KIOSK_HOME);
                        activity.kioskBottomBar.select(Section.KIOSK_HOME, false);
                        break;
                    case ONLINE_HOME:
                        activity.switchToOnline();
                        activity.topBar.setSection(StartSection.ONLINE);
                        activity.showOnlineSection(Section.ONLINE_HOME);
                        activity.onlineBottomBar.select(Section.ONLINE_HOME, false);
                        break;
                    default:
                        break;
                }
                return true;
            }

            if (AccessRefreshEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                UserAccount.INSTANCE.refreshAccess();
                return true;
            }

            if (NavigateEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                NavigateEvent ev = (NavigateEvent) data;
                // A null section means the event carries only a URL, which opens in the online
                // area; navigateTo then returns at once on the null section.
                if (ev.getSection() == null) MainActivity.this.openOnlineUrl(ev.getUrl());
                MainActivity.this.navigateTo(ev.getSection());
                return true;
            }

            if ("evSSOTaskFinished".equalsIgnoreCase(eventName)) {
                SsoTaskFinishedEvent ev = (SsoTaskFinishedEvent) data;
                MainActivity activity = MainActivity.this;

                // For task type 1 with any result except FAILED_TO_CHECK, overlays are popped and,
                // unless the overlay is hidden, the app returns to online home with its tab
                // marked.
                if (ev.getTaskType() == 1 && ev.getResult() != AccessCheck.Result.FAILED_TO_CHECK) {
                    activity.popBackStackSafely();
                    if (!overlayHidden) {
                        activity.closeDrawer();
                        activity.switchToOnline();
                        activity.topBar.setSection(StartSection.ONLINE);
                        activity.showOnlineSection(Section.ONLINE_HOME);
                        activity.onlineBottomBar.select(Section.ONLINE_HOME, false);
                    }
                }

                // The subscription status is refreshed for every SSO task result, while consents
                // are updated only when the check did not fail.
                AboStatusUpdater.INSTANCE.update(activity);

                if (ev.getResult() != AccessCheck.Result.FAILED_TO_CHECK) {
                    activity.updateConsents();
                }
                return true;
            }

            if (OpenCustomTabEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                OpenCustomTabEvent ev = (OpenCustomTabEvent) data;
                String url = ev.getUrl();
                try {
                    // Opens the URL in a Custom Tab with the URL bar hiding on scroll and extra
                    // values sent through the browser headers extra, so the page receives app
                    // context, app version and advertising id.
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.enableUrlBarHiding();

                    CustomTabsIntent customTabsIntent = builder.build();
                    Bundle extras = new Bundle();
                    extras.putString("X-HCF-Context", "app");
                    extras.putString("X-HCF-Service", "Checkpoint");
                    extras.putString("X-TSP-Context", "app");
                    extras.putString("app_version", DefaultWebViewClient.getAppVersion());

                    // Stays empty when the advertising id has not been fetched yet by the worker
                    // thread started in onCreate.
                    String adId = "";
                    try {
                        adId = ConfigHolder.advertisingId.get();
                    } catch (Exception ignored) {
                    }

                    extras.putString("app_adv_id", adId);

                    customTabsIntent.intent.putExtra("com.android.browser.headers", extras);
                    Uri uri = Uri.parse(url);
                    customTabsIntent.intent.setData(uri);

                    ContextCompat.startActivity(MainActivity.this, customTabsIntent.intent, null);
                } catch (Exception ex) {
                    // ignored
                }

                return true;
            }

            if ("evSSOLogout".equalsIgnoreCase(eventName)) {

                AboStatusUpdater.INSTANCE.update(MainActivity.this);
                MainActivity.this.updateConsents();
                return true;
            }

            if (LogoutRequestEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                MainActivity.this.updateConsents();
                return true;
            }

            if (ConsentChangedEvent.EVENT_NAME.equalsIgnoreCase(eventName)) {
                final ConsentChangedEvent ev = (ConsentChangedEvent) data;
                final AppSessionHolder.Vendor batchVendor = AppSessionHolder.Vendor.BATCH;
                MainActivity activity = MainActivity.this;

                // Only consent changes for the Batch vendor switch its opt-in state; granting also
                // calls Batch.onStart so the session starts without waiting for the next lifecycle
                // start.
                if (ev.vendor == batchVendor) {
                    if (activity != null) {
                        try {
                            if (ev.granted) {
                                Batch.optIn(activity);
                                Batch.onStart(activity);
                            } else {
                                Batch.optOut(activity);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                boolean isConsentReady;
                boolean askedForPermission;

                // Both flags come from app preferences: whether the consent manager is ready, and
                // whether the notification permission was already asked for.
                isConsentReady = App.getPrefs().getBoolean("spCmpConsentIsReady", false);
                askedForPermission = App.getPrefs().getBoolean("spCmpAskedForNotificationsPermission", false);

                // Asks for notifications at most once: only after consent is ready, only while the
                // push manager exists and notifications are off, and the runtime prompt only on
                // API 33 and above without the permission.
                if (isConsentReady && !askedForPermission) {
                    if (PushManager.getInstance() != null) {
                        if (!NotificationManagerCompat.from(App.getInstance()).areNotificationsEnabled()) {
                            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity,
                                    "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},
                                        192837);
                            }
                            // The asked flag is stored whether or not a prompt was shown, so on
                            // older Android versions the check is also skipped from then on.
                            App.getPrefs().edit().putBoolean("spCmpAskedForNotificationsPermission", true).apply();
                        }
                    }
                } else if (PushManager.getInstance() != null && NotificationManagerCompat.from(App.getInstance()).areNotificationsEnabled()) {
                    // With notifications already on, Batch consent adds push tags from the primary
                    // and secondary profiles that exist; without it, push is registered through
                    // AppSessionHolder.
                    if (AppSessionHolder.hasConsent(batchVendor)) {
                        UserProfile primaryProfile = UserAccount.INSTANCE.getPrimaryProfile();
                        if (primaryProfile != null) {
                            PushPreferences.INSTANCE.addTag(primaryProfile.getPushTag());
                        }

                        UserProfile secondaryProfile = UserAccount.INSTANCE.getSecondaryProfile();
                        if (secondaryProfile != null) {
                            PushPreferences.INSTANCE.addTag(secondaryProfile.getPushTag());
                        }
                    } else {
                        AppSessionHolder.getInstance().registerPush(BaseApp.getInstance().getSharedPrefsName());
                    }
                }

                return true;
            }

            // Unmatched events are still reported as handled.
            return true;
        }
    };

    /**
     * Called by the calendar with the chosen month; it clears the kiosk tab highlight and shows
     * the matching issues in the kiosk extra container.
     */
    protected final CalendarFragment.OnDateSelectedListener<Issue> calendarCallback = new CalendarFragment.OnDateSelectedListener<Issue>() {
        @Override
        public void onDateSelected(List<Issue> all, List<Issue> issues, int year, int month) {
            MainActivity.this.kioskBottomBar.clearSelection();
            showFragment(CalendarResultFragment.newInstance(all, issues, year, month), R.id.kiosk_extra_container, false, 0, 0);
        }
    };

    /**
     * Navigates first and then pops the whole back stack synchronously, so a tab tap always ends
     * on the bare section without overlays left above it.
     */
    protected final BottomBarListener bottomBarListener = new BottomBarListener() {
        @Override
        public void onSectionSelected(Section section) {
            MainActivity.this.navigateTo(section);
            FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
        }
    };

    /**
     * Handles top bar actions; TO_ONLINE and TO_EPAPER set appState and the container visibility,
     * then animate between the two area views instead of setting them directly as
     * switchToOnline/switchToEpaper do.
     */
    protected final TopBar.Listener topBarListener = new TopBar.Listener() {
        @Override
        public void onAction(TopBar.Action action) {
            switch (action) {
                // The menu opens the drawer only when the layout has one; without it the tap does
                // nothing and nothing is tracked.
                case MENU: {
                    if (MainActivity.this.drawerLayout != null) {
                        MainActivity.this.drawerLayout.openDrawer(GravityCompat.START, true);
                        Tracker.INSTANCE.trackEvent("epaper_menu_open");
                    }

                    return;
                }
                case TO_ONLINE: {
                    MainActivity activity = MainActivity.this;
                    appState = 2;
                    // Passing true hides every kiosk container and false shows only the current
                    // online one; see setKioskVisibility.
                    activity.setKioskVisibility(true);
                    activity.setOnlineVisibility(false);
                    EventBus.post("evAppStateChanged", new AppStateChangedEvent(2));

                    SectionSwitchAnimation animation = new SectionSwitchAnimation(
                            activity.ePaperSectionView, activity.onlineSectionView);
                    activity.appLayout.startAnimation(animation);

                    Tracker.INSTANCE.trackEvent("epaper_header_online");
                    break;
                }
                case TO_EPAPER: {
                    MainActivity activity = MainActivity.this;
                    appState = 1;
                    activity.setKioskVisibility(false);
                    activity.setOnlineVisibility(true);
                    EventBus.post("evAppStateChanged", new AppStateChangedEvent(1));

                    SectionSwitchAnimation animation = new SectionSwitchAnimation(
                            activity.onlineSectionView, activity.ePaperSectionView);
                    activity.appLayout.startAnimation(animation);

                    Tracker.INSTANCE.trackEvent("epaper_header_epaper");
                    break;
                }
                case LOGO: {
                    // 0: e-paper, 1: online
                    int appMode = appState - 1;
                    // appState 1 maps to appMode 0 and reselects kiosk home; appState 2 maps to 1,
                    // reselects online home and also posts HomeSelectedEvent.
                    if (appMode == 0) {
                        kioskBottomBar.select(Section.KIOSK_HOME, true);
                    } else if (appMode == 1) {
                        onlineBottomBar.select(Section.ONLINE_HOME, true);
                        EventBus.post(HomeSelectedEvent.EVENT_NAME, new HomeSelectedEvent(StartSection.ONLINE));
                    }

                    Tracker.INSTANCE.trackEvent("epaper_header_logo");
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Read-only access to the static online section; null only if it was never set, as it is
     * assigned in onCreate on a fresh start.
     */
    @Nullable
    public static Section getOnlineSection() {
        return onlineSection;
    }

    /**
     * Turns the intent's data URI into a screen change, and clears the data from the intent first
     * so the same link is not handled again by a later call; all errors are swallowed.
     */
    protected void handleDeepLink() {
        try {
            if (getIntent() == null || getIntent().getData() == null) {
                return;
            }

            Uri uri = getIntent().getData();
            Intent intent = getIntent();
            intent.setData(null);
            setIntent(intent);

            String link = uri.toString();
            if (link == null) {
                return;
            }

            if (link.contains("dailyreports://online/")) {
                String path = link.substring(22);
                openOnlineUrl("https://" + path);
            } else if (link.contains("drp://online/")) {
                String path = link.substring(13);
                openOnlineUrl("https://" + path);
            } else if (link.startsWith("https") || link.startsWith("http") || link.contains("www")) {
                String url = link.replace("www", "m");
                openOnlineUrl(url);
            } else if (link.contains("dailyreports://epaper/") || link.contains("drp://epaper/")) {
                // Epaper links carry no target; any of them just shows the kiosk home.
                showEpaper();
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Reapplies the stored kiosk and online sections to the bottom bars without firing their
     * listeners and re-broadcasts currentSection, used after the last overlay or the search
     * fragment is removed.
     */
    protected void restoreSections() {
        kioskBottomBar.select(kioskSection, false);
        onlineBottomBar.select(MainActivity.onlineSection, false);
        EventBus.post(SectionChangedEvent.EVENT_NAME, new SectionChangedEvent(currentSection));
    }

    /**
     * Tracks a close event on every call, even when the drawer was already closed.
     */
    public void closeDrawer() {
        if (drawerLayout == null) {
            return;
        }

        drawerLayout.closeDrawer(GravityCompat.START, true);
        Tracker.INSTANCE.trackEvent("epaper_menu_close");
    }

    /**
     * No access opens the subscription overlay; a complete download opens the reader or first an
     * update prompt when online with an update available; a download not started begins one and is
     * tracked; any other state does nothing.
     */
    public void openIssue(@Nullable Issue issue) {
        if (issue == null) {
            return;
        }

        if (!App.getInstance().getAccessManager().hasAccess(issue)) {
            MainActivity.this.openSubscription();
        } else {
            ZipDirDoc progress = App.getInstance().getDownloadProgress(issue);
            int status = progress.getState();

            if (ZipDirDoc.STATE_COMPLETE == status) {
                if (issue.isUpdateAvailable() && ConnectivityChecker.isOnline()) {
                    showIssueUpdatePopup(issue, progress);
                } else {
                    FeedbackInfo.INSTANCE.onIssueOpened();
                    buildPdfReader(issue, 0, false, false).start();
                }
            } else if (progress.getState() == ZipDirDoc.STATE_NONE) {
                // Storage mode 0 skips starting the download, but the open is still tracked with
                // the flyer, current-issue or other-issue label.
                if (StorageSettings.INSTANCE.getStorageMode() != 0) {
                    App.getInstance().startDownload(issue);

                    PushPreferences.INSTANCE.trackBatchEvent("downloaded_issue", null);
                }

                if (IssueHelper.getInstance().isFlyer(issue)) {
                    Tracker.INSTANCE.trackEventWithLabel("epaper_load_flyer", issue.getContentItem().getTitle());
                } else if (IssueHelper.getInstance().isCurrentIssue(issue)) {
                    Tracker.INSTANCE.trackEventWithLabel("epaper_load_current_issue", issue.getIssueLabel());
                } else {
                    Tracker.INSTANCE.trackEventWithLabel("epaper_load_issue", issue.getIssueLabel());
                }
            }
        }
    }

    /**
     * Closes the drawer, clears overlays and switches to the kiosk area with home visible but no
     * kiosk tab highlighted.
     */
    public void showEpaper() {
        closeDrawer();
        MainActivity.this.popBackStackSafely();

        switchToEpaper();
        kioskBottomBar.clearSelection();

        topBar.setSection(StartSection.E_PAPER);
        showKioskSection(Section.KIOSK_HOME);
    }

    /**
     * Null or empty URLs are ignored; otherwise it switches to the online area, clears tab
     * selection and picks the plus section when the URL contains the plus host string, else online
     * home.
     */
    public void openOnlineUrl(@Nullable String url) {
        if (url != null && !url.isEmpty()) {
            closeDrawer();
            MainActivity.this.popBackStackSafely();
            switchToOnline();
            onlineBottomBar.clearSelection();
            topBar.setSection(StartSection.ONLINE);

            boolean plus = url.contains("plus.dailyreports.example");
            Section sec;

            if (!plus) {
                showOnlineSection(Section.ONLINE_HOME);
                sec = Section.ONLINE_HOME;
            } else {
                showOnlineSection(Section.ONLINE_TAGGESSPIEGEL);
                sec = Section.ONLINE_TAGGESSPIEGEL;
            }

            // The chosen section is stored before the event is posted, so listeners handling
            // OpenOnlineUrlEvent already see the new getOnlineSection value.
            onlineSection = sec;

            EventBus.post(OpenOnlineUrlEvent.EVENT_NAME, new OpenOnlineUrlEvent(url, sec));
        }
    }

    /**
     * The argument hides the area: true makes every kiosk container invisible, false shows only
     * the one tagged with kioskSection. With kioskSection null, false also hides all of them.
     */
    protected void setKioskVisibility(boolean visible) {
        for (View view : kioskViews) {
            Section section = (Section) view.getTag();
            if (section == kioskSection) {
                if (visible) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same inverted rule for the online containers: true hides all, false shows only the one whose
     * tag equals onlineSection.
     */
    protected void setOnlineVisibility(boolean visible) {
        for (View view : onlineViews) {
            Section section = (Section) view.getTag();
            if (section == onlineSection) {
                if (visible) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * If vendor consents are already present they are updated at once on the caller's thread;
     * otherwise a background thread polls for them and the update runs on the UI thread when they
     * appear or the wait ends.
     */
    public void updateConsents() {
        if (updateRunning.get()) {
            return;
        }

        // The flag is cleared on every exit path: after the direct update, in the UI runnable's
        // finally block, or when the thread itself fails.
        updateRunning.set(true);
        boolean initialized = !AppSessionHolder.getInstance().getVendorConsents().isEmpty();
        if (initialized) {
            AppSessionHolder.getInstance().updateConsents();
            updateRunning.set(false);

            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int counter = 0;

                    // wait up to 50 * 200 ms for the consent data
                    while (true) {
                        boolean initialized = !AppSessionHolder.getInstance().getVendorConsents().isEmpty();
                        if (initialized) {
                            break;
                        }

                        // Polls up to 50 times with 200 ms sleeps, about 10 seconds, then proceeds
                        // to the update even if the consents are still empty.
                        if (counter >= 50) {
                            break;
                        }

                        counter++;
                        SystemClock.sleep(200);
                    }

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppSessionHolder.getInstance().updateConsents();
                            } catch (Exception ex) {
                                // ignored
                            } finally {
                                updateRunning.set(false);
                            }
                        }
                    });
                } catch (Exception ex) {
                    updateRunning.set(false);
                }
            }
        }).start();
    }

    /**
     * true locks the drawer open and false locks it closed; unlockDrawer is the only way back to
     * user-controlled swiping.
     */
    public void setDrawerLockMode(final boolean lock) {
        if (drawerLayout == null) {
            return;
        }

        if (lock) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Forces the online section to home and posts the load request before the home container is
     * made visible, so home receives the article it should show.
     */
    public void openArticle(@Nullable Article article) {
        if (article == null) {
            return;
        }

        onlineSection = Section.ONLINE_HOME;

        EventBus.post("evEventOnlineArticleLoadRequest", new ArticleLoadRequestEvent(article));
        onlineBottomBar.select(Section.ONLINE_HOME, false);
        showOnlineSection(Section.ONLINE_HOME);
    }

    public void showSearchResults(String searchQuery) {
        // Clearing kioskSection makes later setKioskVisibility(false) calls hide every kiosk
        // container while search results sit above them; onBackPressed removes the search fragment
        // by its tag.
        kioskSection = null;
        kioskBottomBar.clearSelection();

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(R.id.kiosk_extra_container, GlobalSearchFragment.newInstance(searchQuery, true), GlobalSearchFragment.TAG);
        trans.commit();
    }

    /**
     * Posts the reset with its arguments, shows online home and synchronously empties the back
     * stack, leaving no online tab highlighted.
     */
    public void resetToHome(String args) {
        EventBus.post(ResetHomeEvent.EVENT_NAME, new ResetHomeEvent(args));
        showOnlineSection(Section.ONLINE_HOME);
        FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();

        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }

        onlineBottomBar.clearSelection();
    }

    /**
     * Any failure, including a tag with no matching fragment, is swallowed and leaves the
     * fragments as they were.
     */
    public void popFragment(String fragmentTag) {
        try {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.remove(getSupportFragmentManager().findFragmentByTag(fragmentTag));
            trans.commit();
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Does nothing before the bottom bar exists; otherwise it stores the flag, hides the online
     * bottom bar while hidden and shows the article bar only when the overlay is hidden and an
     * article is shown.
     */
    public void setOverlayHidden(boolean hidden, OverlayStateEvent details) {
        if (onlineBottomBar == null) {
            return;
        }

        overlayHidden = hidden;
        onlineBottomBar.setBarVisibility(hidden ? View.GONE : View.VISIBLE);

        if (details != null) {
            if (details.isHidden() && details.isArticleShown()) {
                articleBottomBar.show();
            } else {
                articleBottomBar.hide();
            }
        }
    }

    /**
     * Both side menu sections are added on top of the side menu container with add, so they stack
     * above the burger menu fragment rather than replacing it.
     */
    public void showFeedbackSection() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(R.id.main_side_menu_container, new BurgerMenuFeedbackSectionFragment(), BurgerMenuFeedbackSectionFragment.TAG);
        trans.commit();
    }

    public void showSettingsSection() {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(R.id.main_side_menu_container, new BurgerMenuSettingsFragment(), BurgerMenuSettingsFragment.TAG);
        trans.commit();
    }

    /**
     * Resolves the subscription URL like the other config URLs, "_v2" first, and shows it as an
     * online overlay; with neither parameter set nothing happens.
     */
    public void openSubscription() {
        if (aboUrl == null) {
            try {
                aboUrl = App.getInstance().getAppData().getConfig().getParam("aboUrl_v2");
                if (aboUrl == null) {
                    aboUrl = App.getInstance().getAppData().getConfig().getParam("aboUrl");
                }
            } catch (Exception ex) {
                // ignored
            }
        }

        if (aboUrl != null) {
            showFragment(InAppOnlineFragment.newInstance(aboUrl, false), R.id.overlay_container, false, 0, 0);
        }
    }

    /**
     * The calendar result goes to calendarCallback, which shows the chosen issues in the kiosk
     * extra container.
     */
    public void openCalendar(final List<Issue> data) {
        CalendarFragment<Issue> calFrag = new CalendarFragment<>();
        calFrag.setData(data, calendarCallback);

        showFragment(calFrag, R.id.overlay_container, false, 0, 0);
    }

    public void openArchive() {
        // Like showSearchResults, the kiosk section is cleared so no tab stays selected while the
        // filtered archive is shown in the extra container.
        kioskSection = null;
        kioskBottomBar.clearSelection();

        showFragment(ArchiveFragment.newInstanceWithFilter(true), R.id.kiosk_extra_container, false, 0, 0);
    }

    /**
     * Unlike the online overlays, this uses InAppWebViewFragment with its flag set to true; a
     * finishing activity opens nothing.
     */
    public void openWebView(String url) {
        if (isFinishing()) {
            return;
        }

        try {
            showFragment(InAppWebViewFragment.newInstance(url, true), R.id.overlay_container, false, 0, 0);
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Sets appState to 1, shows only the current kiosk container, hides the online containers,
     * swaps the two area views and tells listeners about the new state.
     */
    protected void switchToEpaper() {
        appState = 1;

        setKioskVisibility(false);
        setOnlineVisibility(true);
        ePaperSectionView.setVisibility(View.VISIBLE);
        onlineSectionView.setVisibility(View.GONE);

        EventBus.post("evAppStateChanged", new AppStateChangedEvent(1));
    }

    /**
     * Only changes container visibility; unlike updateKioskSection it does not store kioskSection
     * or mark the bottom bar.
     */
    public void showKioskSection(Section section) {
        for (View v : kioskViews) {
            if (section == (v.getTag())) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showProgressView() {
        if (progressView == null) {
            return;
        }

        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the onboarding overlay once per install: the flag lives in its own preferences file
     * and is written only after showFragment returns without an exception.
     */
    protected void showOnboarding() {
        SharedPreferences prefs = getSharedPreferences("spGlobalSharedPreferencesStorage", Context.MODE_PRIVATE);
        boolean wasShown = prefs.getBoolean("spGlobalParamOnBoardWasShown", false);

        if (wasShown) {
            return;
        }

        // The config is read here without a catch, so a missing config ends in the caller's try
        // block in onAppLoaded.
        String onboardUrl = App.getInstance().getAppData().getConfig().getParam("onboardUrl_v2");
        if (onboardUrl == null) {
            onboardUrl = App.getInstance().getAppData().getConfig().getParam("onboardUrl");
        }

        if (onboardUrl == null || onboardUrl.isEmpty()) {
            return;
        }

        try {
            showFragment(BoardingViewFragment.create(onboardUrl, false), R.id.overlay_container, false, 0, 0);

            prefs.edit().putBoolean("spGlobalParamOnBoardWasShown", true).apply();
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Mirror of switchToEpaper: sets appState to 2, shows the current online container, hides the
     * kiosk containers and posts the state change.
     */
    protected void switchToOnline() {
        appState = 2;

        setKioskVisibility(true);
        setOnlineVisibility(false);
        ePaperSectionView.setVisibility(View.GONE);
        onlineSectionView.setVisibility(View.VISIBLE);

        EventBus.post("evAppStateChanged", new AppStateChangedEvent(2));
    }

    /**
     * Visibility only; the online bottom bar and onlineSection are left untouched.
     */
    public void showOnlineSection(Section section) {
        for (View v : onlineViews) {
            if (section == (v.getTag())) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Same lazy resolution as openSubscription, for the login URL; the result is cached in
     * loginUrl.
     */
    public void openLogin() {
        if (loginUrl == null) {
            try {
                loginUrl = App.getInstance().getAppData().getConfig().getParam("loginUrl_v2");
                if (loginUrl == null) {
                    loginUrl = App.getInstance().getAppData().getConfig().getParam("loginUrl");
                }
            } catch (Exception ex) {
                // ignored
            }
        }

        if (loginUrl != null) {
            showFragment(InAppOnlineFragment.newInstance(loginUrl, false), R.id.overlay_container, false, 0, 0);
        }
    }

    /**
     * Same lazy resolution, for the logout URL, which is also shown as an online overlay.
     */
    public void openLogout() {
        if (logoutUrl == null) {
            try {
                logoutUrl = App.getInstance().getAppData().getConfig().getParam("logoutUrl_v2");
                if (logoutUrl == null) {
                    logoutUrl = App.getInstance().getAppData().getConfig().getParam("logoutUrl");
                }
            } catch (Exception ex) {
                // ignored
            }
        }

        if (logoutUrl != null) {
            showFragment(InAppOnlineFragment.newInstance(logoutUrl, false), R.id.overlay_container, false, 0, 0);
        }
    }

    /**
     * Removes open search results first, then shows the chosen kiosk container, marks its tab and
     * stores it as kioskSection; choosing kiosk home also refreshes the user account.
     */
    protected void updateKioskSection(Section section) {
        if (MainActivity.this.getSupportFragmentManager().findFragmentByTag(GlobalSearchFragment.TAG) != null) {
            MainActivity.this.popFragment(GlobalSearchFragment.TAG);
        }

        for (View v : kioskViews) {
            if (section == (v.getTag())) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }

        kioskBottomBar.markSelected(section);
        kioskSection = section;

        if (section == Section.KIOSK_HOME) {
            UserAccount.INSTANCE.refresh();
        }
    }

    protected void updateOnlineSection(Section section) {
        // The settings tab never becomes a visible container: it opens the drawer, if any, and
        // stacks the settings fragment in the side menu, leaving onlineSection unchanged.
        if (section == Section.SETTINGS) {
            if (MainActivity.this.drawerLayout != null) {
                MainActivity.this.drawerLayout.openDrawer(GravityCompat.START, true);
                Tracker.INSTANCE.trackEvent("epaper_menu_open");
            }

            showSettingsSection();
            return;
        }

        if (section == Section.ONLINE_HOME) {
            // Posted before visibility changes so online home listeners can react when the home
            // becomes current.
            EventBus.post(OnlineHomeShownEvent.EVENT_NAME, null);
        }

        for (View v : onlineViews) {
            if (section == (v.getTag())) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }

        onlineBottomBar.markSelected(section);
        onlineSection = section;
    }

    /**
     * Central tab handler: null is ignored; otherwise it stores currentSection, updates the kiosk
     * or online area, records the screen with Batch and the tap with Tracker, and announces the
     * section.
     */
    protected void navigateTo(@Nullable Section section) {
        if (section == null) {
            return;
        }

        currentSection = section;

        // The three kiosk sections go to the kiosk area; every other section, settings included,
        // goes through updateOnlineSection.
        if (section == Section.KIOSK_HOME || section == Section.KIOSK_ARCHIVE || section == Section.KIOSK_BOOKMARKS) {
            updateKioskSection(section);
        } else {
            updateOnlineSection(section);
        }

        {
            // The screen name is the lower-cased tab label from resources, so it follows the app
            // language; unlisted sections send an empty name.
            Resources resources = getResources();
            String screenName;
            switch (section) {
                case KIOSK_HOME:
                    screenName = resources.getString(R.string.bottom_tab_bar_home_kiosk).toLowerCase();
                    break;
                case KIOSK_ARCHIVE:
                    screenName = resources.getString(R.string.bottom_tab_bar_archive_kiosk).toLowerCase();
                    break;
                case KIOSK_BOOKMARKS:
                    screenName = resources.getString(R.string.bottom_tab_bar_bookmarks_kiosk).toLowerCase();
                    break;
                case ONLINE_HOME:
                    screenName = resources.getString(R.string.bottom_tab_bar_home_online).toLowerCase();
                    break;
                case ONLINE_TAGGESSPIEGEL:
                    screenName = resources.getString(R.string.bottom_tab_bar_tortano_plus).toLowerCase();
                    break;
                case ONLINE_BOOKMARKS:
                    screenName = resources.getString(R.string.bottom_tab_bar_bookmarks_online).toLowerCase();
                    break;
                case SETTINGS:
                    screenName = resources.getString(R.string.bottom_tab_bar_settings).toLowerCase();
                    break;
                default:
                    screenName = "";
                    break;
            }
            PushPreferences.INSTANCE.trackBatchEvent("visited_screens", screenName);
        }

        switch (section) {
            case KIOSK_HOME:
                Tracker.INSTANCE.trackEvent("epaper_footer_overview");
                break;
            case KIOSK_ARCHIVE:
                Tracker.INSTANCE.trackEvent("epaper_footer_issues");
                break;
            case KIOSK_BOOKMARKS:
                Tracker.INSTANCE.trackEvent("epaper_footer_watchlist");
                break;
            case ONLINE_HOME:
                Tracker.INSTANCE.trackEvent("online_navbar_home");
                break;
            case ONLINE_TAGGESSPIEGEL:
                Tracker.INSTANCE.trackEvent("online_navbar_plus");
                break;
            case ONLINE_BOOKMARKS:
                Tracker.INSTANCE.trackEvent("online_navbar_watchlist");
                break;
            case SETTINGS:
                Tracker.INSTANCE.trackEvent("online_navbar_setup");
                break;
            default:
                break;
        }

        // Posted for every non-null section, including settings, which does not change
        // onlineSection.
        EventBus.post(SectionChangedEvent.EVENT_NAME, new SectionChangedEvent(section));
    }

    @Override
    public void layoutShowNewHelloMessages(View layout) {
        // Exceptions from the base implementation are swallowed so a failure there cannot crash
        // the main screen.
        try {
            super.layoutShowNewHelloMessages(layout);
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Returns the drawer to normal swiping after setDrawerLockMode locked it either way.
     */
    public void unlockDrawer() {
        if (drawerLayout == null) {
            return;
        }

        // unlock drawer
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Forwards only two request codes to the connector: 1001 to the connector itself and the
     * sign-in code to its Google provider; other results get only the base handling.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 1001) {
                AdViewCache.getInstance().getConnector().onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == C1ConnectorGoogleProvider.REQUEST_CODE_SIGN_IN) {
                AdViewCache.getInstance().getConnector().getC1ConnectorGoogleProvider().onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Back is handled in order: open kiosk search results, a top fragment that consumes it, the
     * back stack, then the tab fragments; only if none take it does the activity finish, and any
     * exception also finishes it.
     */
    @Override
    public void onBackPressed() {
        try {
            // In the e-paper mode an open search is removed first and the stored sections are
            // restored, since search results are added without a back stack entry.
            if (appState == 1 &&
                    MainActivity.this.getSupportFragmentManager().findFragmentByTag(GlobalSearchFragment.TAG) != null) {
                MainActivity.this.popFragment(GlobalSearchFragment.TAG);
                restoreSections();
                return;
            }

            currentFragment = getTopFragment();
            if (currentFragment != null && currentFragment.consumesBackPress()) {
                // pressing back was consumed by fragment
                return;
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Once the last overlay is popped the bottom bars get their stored sections back,
                // because opening overlays cleared their selection.
                popBackStackSafely();

                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    restoreSections();
                }
                return;
            }

            // When the activity was restored from saved state the list is never built, so back
            // with an empty back stack always finishes here.
            if (fragments == null || fragments.isEmpty()) {
                finish();
                return;
            }

            // A visible tab fragment that consumes back ends handling; the bars are restored only
            // if the back stack is empty.
            for (BaseFragment frag : fragments) {
                if (frag.isAdded() && frag.isVisible() && frag.isViewShown() && frag.consumesBackPress()) {
                    // pressing back was consumed by fragment
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        restoreSections();
                    }
                    return;
                }
            }
            finish();
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * Builds the main layout, the bars and the tagged container lists; on a fresh start it also
     * creates the six tab fragments, selects the start area from preferences and adds the side
     * menu. It then re-applies the static section and mode state in every case and subscribes to
     * consent and migration events.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApp.getInstance().onMainActivityCreated();

        setContentView(R.layout.act_main);

        try {
            // The advertising id is fetched on its own thread and stored in ConfigHolder for the
            // custom tab handler; until it arrives that handler sends an empty id.
            Thread adWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String adId = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this.getApplicationContext()).getId();
                        ConfigHolder.advertisingId.set(adId);
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            });

            adWorker.start();
        } catch (Exception ignored) {
        }

        // Phones are held to sensor portrait; tablets keep their default orientation.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Attached here and detached in onDestroy, so the cache is bound to this instance's
        // lifetime.
        AdViewCache.getInstance().attach(this);

        drawerLayout = MainActivity.this.findViewById(R.id.main_drawer_layout);
        drawerLayout.setScrimColor(getResources().getColor(R.color.blackTransparent60));

        progressView = MainActivity.this.findViewById(R.id.main_progress_view);
        ePaperSectionView = MainActivity.this.findViewById(R.id.section_e_paper);
        onlineSectionView = MainActivity.this.findViewById(R.id.section_online);
        appLayout = MainActivity.this.findViewById(R.id.main_app_layout);

        topBar = new TopBar(findViewById(R.id.incl_main_top_bar), topBarListener);
        kioskBottomBar = new KioskBottomBar(findViewById(R.id.incl_kiosk_bottom_bar), bottomBarListener);
        onlineBottomBar = new OnlineBottomBar(findViewById(R.id.incl_online_bottom_bar), bottomBarListener);
        articleBottomBar = new ArticleBottomBar(findViewById(R.id.incl_online_article_bottom_bar));

        // The whole setup runs in one try block, so a missing view or failed step skips the rest
        // of it silently while the side menu and later setup still run.
        try {
            kioskViews = new ArrayList<>();
            kioskHomeContainer = findViewById(R.id.kiosk_home_container);
            kioskHomeContainer.setTag(Section.KIOSK_HOME);
            kioskViews.add(kioskHomeContainer);

            kioskArchiveContainer = findViewById(R.id.kiosk_archive_container);
            kioskArchiveContainer.setTag(Section.KIOSK_ARCHIVE);
            kioskViews.add(kioskArchiveContainer);

            kioskBookmarksContainer = findViewById(R.id.kiosk_bookmarks_container);
            kioskBookmarksContainer.setTag(Section.KIOSK_BOOKMARKS);
            kioskViews.add(kioskBookmarksContainer);

            onlineViews = new ArrayList<>();
            onlineHomeContainer = findViewById(R.id.online_home_container);
            onlineHomeContainer.setTag(Section.ONLINE_HOME);
            onlineViews.add(onlineHomeContainer);

            onlinePlusContainer = findViewById(R.id.online_tortano_container);
            onlinePlusContainer.setTag(Section.ONLINE_TAGGESSPIEGEL);
            onlineViews.add(onlinePlusContainer);

            onlineBookmarksContainer = findViewById(R.id.online_bookmarks_container);
            onlineBookmarksContainer.setTag(Section.ONLINE_BOOKMARKS);
            onlineViews.add(onlineBookmarksContainer);

            onlineSettingsContainer = findViewById(R.id.online_settings_container);
            onlineSettingsContainer.setTag(Section.SETTINGS);
            onlineViews.add(onlineSettingsContainer);

            // Tab fragments are built only on a fresh start; after recreation the fragment manager
            // restores them and the fragments list stays null.
            if (savedInstanceState == null) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

                fragments = new ArrayList<>();
                // Each tab fragment is reused from the top fragment or the fragment manager by tag
                // before a new one is made, so a running instance is never duplicated under the
                // same tag.
                BaseFragment topFragment = getTopFragment();
                KioskFragment kiosk = null;
                if (topFragment != null && KioskFragment.TAG.equalsIgnoreCase(topFragment.getFragmentTag())) {
                    kiosk = (KioskFragment) topFragment;
                } else {
                    kiosk = (KioskFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag(KioskFragment.TAG);
                    if (kiosk == null) {
                        kiosk = KioskFragment.newInstance();
                    }
                }

                trans.replace(R.id.kiosk_home_container, kiosk, KioskFragment.TAG);
                fragments.add(kiosk);

                topFragment = getTopFragment();
                ArchiveFragment kioskArchive = null;
                if (topFragment != null && ArchiveFragment.TAG.equalsIgnoreCase(topFragment.getFragmentTag())) {
                    kioskArchive = (ArchiveFragment) topFragment;
                } else {
                    kioskArchive = (ArchiveFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag(ArchiveFragment.TAG);
                    if (kioskArchive == null) {
                        kioskArchive = ArchiveFragment.newInstance();
                    }
                }

                trans.replace(R.id.kiosk_archive_container, kioskArchive, ArchiveFragment.TAG);
                fragments.add(kioskArchive);

                topFragment = getTopFragment();
                KioskBookmarksFragment kioskBookmarks = null;
                if (topFragment != null && KioskBookmarksFragment.TAG.equalsIgnoreCase(topFragment.getFragmentTag())) {
                    kioskBookmarks = (KioskBookmarksFragment) topFragment;
                } else {
                    kioskBookmarks = (KioskBookmarksFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag(KioskBookmarksFragment.TAG);
                    if (kioskBookmarks == null) {
                        kioskBookmarks = new KioskBookmarksFragment();
                    }
                }

                trans.replace(R.id.kiosk_bookmarks_container, kioskBookmarks, KioskBookmarksFragment.TAG);
                fragments.add(kioskBookmarks);

                topFragment = getTopFragment();
                OnlineHomeFragment onlineHome = null;
                if (topFragment != null && OnlineHomeFragment.TAG.equalsIgnoreCase(topFragment.getFragmentTag())) {
                    onlineHome = (OnlineHomeFragment) topFragment;
                } else {
                    onlineHome = (OnlineHomeFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag(OnlineHomeFragment.TAG);
                    if (onlineHome == null) {
                        onlineHome = new OnlineHomeFragment();
                    }
                }

                trans.replace(R.id.online_home_container, onlineHome, OnlineHomeFragment.TAG);
                fragments.add(onlineHome);

                topFragment = getTopFragment();
                OnlinePlusFragment onlinePlus = null;
                if (topFragment != null && OnlinePlusFragment.TAG.equalsIgnoreCase(topFragment.getFragmentTag())) {
                    onlinePlus = (OnlinePlusFragment) topFragment;
                } else {
                    onlinePlus = (OnlinePlusFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag(OnlinePlusFragment.TAG);
                    if (onlinePlus == null) {
                        onlinePlus = new OnlinePlusFragment();
                    }
                }

                trans.replace(R.id.online_tortano_container, onlinePlus, OnlinePlusFragment.TAG);
                fragments.add(onlinePlus);

                topFragment = getTopFragment();
                OnlineBookmarksFragment onlineBookmarks = null;
                if (topFragment != null && OnlineBookmarksFragment.TAG.equalsIgnoreCase(topFragment.getFragmentTag())) {
                    onlineBookmarks = (OnlineBookmarksFragment) topFragment;
                } else {
                    onlineBookmarks = (OnlineBookmarksFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag(OnlineBookmarksFragment.TAG);
                    if (onlineBookmarks == null) {
                        onlineBookmarks = new OnlineBookmarksFragment();
                    }
                }

                trans.replace(R.id.online_bookmarks_container, onlineBookmarks, OnlineBookmarksFragment.TAG);
                fragments.add(onlineBookmarks);

                // All six replacements go in one transaction, so the tab containers are filled
                // together once it runs.
                trans.commit();

                // Fresh starts always begin on kiosk home and online home; the stored start area
                // decides which of the two areas is visible.
                kioskSection = Section.KIOSK_HOME;
                onlineSection = Section.ONLINE_HOME;

                StartSection startSection = null;
                // The start area preference defaults to "online"; "ePaper" selects the kiosk area.
                String sectionString = getApplicationContext().getSharedPreferences("startSectionManagerPref", Context.MODE_MULTI_PROCESS)
                        .getString("spParamStartSection", "online");

                if ("ePaper".equals(sectionString)) {
                    startSection = StartSection.E_PAPER;
                } else if ("online".equals(sectionString)) {
                    startSection = StartSection.ONLINE;
                }

                switch (startSection) {
                    case E_PAPER:
                        switchToEpaper();
                        break;
                    case ONLINE:
                        switchToOnline();
                        break;
                    default:
                        break;
                }

                topBar.setSection(startSection);
            }

            // Re-applies the stored sections to containers and bars, including after recreation;
            // online home is only marked, to avoid posting OnlineHomeShownEvent again.
            if (MainActivity.kioskSection != null) {
                updateKioskSection(kioskSection);
            }
            if (MainActivity.onlineSection != null) {
                if (onlineSection != Section.ONLINE_HOME) {
                    updateOnlineSection(onlineSection);
                } else {
                    onlineBottomBar.markSelected(onlineSection);
                }
            }

            // With overlays still on the back stack neither bar shows a selection, matching the
            // cleared state set when they were opened.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                kioskBottomBar.clearSelection();
                onlineBottomBar.clearSelection();
            }

            // appState is static and starts at 2, so this re-syncs the top bar and visible area
            // after recreation; a switch is made only when the wanted area view is not already
            // visible.
            if (appState != 0) {
                // 0: e-paper, 1: online
                switch (appState - 1) {
                    case 0:
                        topBar.setSection(StartSection.E_PAPER);
                        if (ePaperSectionView.getVisibility() != View.VISIBLE) {
                            switchToEpaper();
                        }
                        break;
                    case 1:
                        topBar.setSection(StartSection.ONLINE);
                        if (onlineSectionView.getVisibility() != View.VISIBLE) {
                            switchToOnline();
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // ignored
        }

        // The burger menu is added only on a fresh start; on recreation the restored fragment is
        // kept.
        if (savedInstanceState == null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.main_side_menu_container,
                    BurgerMenuFragment.newInstance(1),
                    BurgerMenuFragment.TAG);
            trans.commit();

        }

        StorageSettings.INSTANCE.init(this);
        // Ticket migration runs only when the resource flag requires it, and only then does this
        // activity subscribe to its event.
        if (getResources().getBoolean(R.bool.tickets10MigrationRequired)) {
            TicketsMigration.INSTANCE.start(MainActivity.this);

            EventBus.subscribe(TicketsMigrationEvent.EVENT_NAME, eventListener);
        }

        {
            Tracker.INSTANCE.init(this);
        }

        // A launch carrying a data URI shows the progress view at once; the link itself is handled
        // later, from onStart and onResume.
        Uri uri = this.getIntent().getData();
        if (uri != null) {
            showProgressView();
        }

        // Consent events are subscribed here rather than in onResume, so Batch opt-in changes are
        // applied even while the activity is not resumed, until onDestroy.
        EventBus.subscribe(ConsentChangedEvent.EVENT_NAME, eventListener);

        AppSessionHolder.attach(this);

        // The initialization result is not used; the interstitial load is started later from
        // onAppLoaded.
        MobileAds.initialize(this, initializationStatus -> {

        });
    }

    @Override
    protected void onDestroy() {
        // The listener is removed from every event at once, matching the subscriptions made in
        // onCreate and onResume.
        EventBus.unsubscribe(eventListener);
        AdViewCache.getInstance().detach();
        AppSessionHolder.getInstance().release();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // The new intent replaces the stored one before anything reads it, so the next deep
            // link pass sees the new data.
            setIntent(intent);
            super.onNewIntent(intent);

            Uri uri = this.getIntent().getData();
            if (uri != null) {
                showProgressView();
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void onPause() {
        // AdViewCache and FeedbackInfo are paused before the base onPause, and resumed again in
        // onResume.
        AdViewCache.getInstance().onPause();

        FeedbackInfo.INSTANCE.onPause();
        super.onPause();
    }

    /**
     * Handles only the notification request made in the consent branch; every granted
     * POST_NOTIFICATIONS entry registers push.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 192837) {

            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (!permission.equals("android.permission.POST_NOTIFICATIONS")) {
                    continue;
                }

                final boolean accepted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (accepted) {
                    AppSessionHolder.getInstance().registerPush(BaseApp.getInstance().getSharedPrefsName());
                }
            }
        }
    }

    /**
     * Marks the app foreground and subscribes the listener to the UI events; they stay subscribed
     * until onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BaseApp.getInstance().setAppInBackground(false);

        EventBus.subscribe("evEventOnlineShare", eventListener);
        EventBus.subscribe("evInAppWebViewRequest", eventListener);
        EventBus.subscribe(PurchaseRequestEvent.EVENT_NAME, eventListener);
        EventBus.subscribe(OverlayStateEvent.EVENT_NAME, eventListener);
        EventBus.subscribe("evOnlineMenuItemClicked", eventListener);
        EventBus.subscribe("evDocAccessUpdated", eventListener);
        EventBus.subscribe(PopupEvent.EVENT_NAME, eventListener);
        EventBus.subscribe("evSSOGPPurchaseSuccess", eventListener);
        EventBus.subscribe(OpenUrlEvent.EVENT_NAME, eventListener);
        EventBus.subscribe(OpenCustomTabEvent.EVENT_NAME, eventListener);
        EventBus.subscribe(MenuSectionSelectedEvent.EVENT_NAME, eventListener);
        EventBus.subscribe(AccessRefreshEvent.EVENT_NAME, eventListener);
        EventBus.subscribe(NavigateEvent.EVENT_NAME, eventListener);
        EventBus.subscribe("evSSOTaskFinished", eventListener);
        EventBus.subscribe("evSSOLogout", eventListener);
        EventBus.subscribe(LogoutRequestEvent.EVENT_NAME, eventListener);

        // Keeps asking for a restart on every resume once onAppLoaded has flagged one.
        if (restartPending.get()) {
            StorageSettings.INSTANCE.requestRestart(null);
        }

        AdViewCache.getInstance().onResume();

        FeedbackInfo.INSTANCE.onResume(this);

        // A pending data URI shows progress and is passed to DeepLinkRunnable on a background
        // thread.
        if (getIntent() != null && getIntent().getData() != null) {
            this.showProgressView();

            try {
                Thread deepLinkRunner = new Thread(new DeepLinkRunnable(this));
                deepLinkRunner.start();
            } catch (Exception ex) {
                // ignored
            }
        }

        // Consents are refreshed on every resume; the guard flag prevents overlapping runs.
        updateConsents();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PushPreferences.INSTANCE.onStart();

        try {
            // DeepLinkRunnable is started on every start, whether or not the intent carries data.
            Thread deepLinkRunner = new Thread(new DeepLinkRunnable(this));
            deepLinkRunner.start();
        } catch (Exception ex) {
            // ignored
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs once base data is loaded: marks issues ready, handles restart and feature reload by
     * load state, requests the interstitial once, fills feedback data, shows onboarding, runs
     * cleanup and migration, and stores the product mapping.
     */
    @Override
    public void onAppLoaded(BaseLoadedEvent evBaseLoaded) {
        IssueHelper.getInstance().setReady(true);

        {
            final int state = evBaseLoaded.getState();
            // States 1, 2 and 3 set restartPending and request a restart now; onResume repeats the
            // request later.
            if (state == 1 || state == 2 || state == 3) {
                restartPending.set(true);
                StorageSettings.INSTANCE.requestRestart(null);
            }
        }

        {
            BaseLoadedEvent ev = evBaseLoaded;
            // For states 1 and 2 the fullscreen video is cleared, the feature registry reset and
            // reloaded, and bookmarks reloaded with the flag set to true.
            if (ev.getState() == 1 || ev.getState() == 2) {
                if (FullscreenNewestPoiVideoManager.getInstance() != null) {
                    FullscreenNewestPoiVideoManager.getInstance().setVideo(null);
                }

                if (FeatureRegistry.getInstance() != null) {
                    FeatureRegistry.getInstance().reset();
                    FeatureRegistry.getInstance().reload();
                }

                BookmarksManager.getInstance().reload(true);
            }
        }

        // Requested once per process and only when online; without Google Ads consent the request
        // carries the AdMob "npa" extra set to 1 so ads are non-personalized.
        if (!adRequested.get() && ConnectivityChecker.isOnline()) {
            adRequested.set(true);
            final boolean isSubscriber = UserAccount.INSTANCE.isSubscriber();

            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
            if (!AppSessionHolder.hasConsent(AppSessionHolder.Vendor.GOOGLE_ADS)) {
                Bundle extras = new Bundle();
                extras.putInt("npa", 1);

                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            // Targeting carries the subscriber state as the strings "true" or "false".
            builder.addCustomTargeting("tsApp_isSubscriber", (isSubscriber ? "true" : "false"));

            AdManagerInterstitialAd.load(this, "/0000000/INTERSTITIAL_AD_UNIT_PLACEHOLDER", builder.build(), adLoadCallback);
        }

        // One try block covers all feedback fields, so an exception stops the remaining fields
        // from being set.
        try {
            FeedbackInfo.INSTANCE.setHardwareName(AppConfig.device.getHardwareName());
            FeedbackInfo.INSTANCE.setOsVersion(Build.VERSION.RELEASE);
            FeedbackInfo.INSTANCE.setAppId(AppConfig.feedbackAppIdEnabled ? getString(R.string.feedbackMailAppIdTemplate, ConnectivityChecker.getInstance().getAppId())
                    : "");
            FeedbackInfo.INSTANCE.setDeviceId(ConnectivityChecker.getInstance().getDeviceId());
            FeedbackInfo.INSTANCE.setC1Id(AdViewCache.getInstance().getC1Id());
            FeedbackInfo.INSTANCE.setAppVersion(BaseApp.getInstance().getAppVersion());
            FeedbackInfo.INSTANCE.setAppName(getResources().getString(com.prirovan.connector.sdk.R.string.app_name));
            FeedbackInfo.INSTANCE.setFeedbackMail(DateFormats.getFeedbackMail());

            FeedbackInfo.INSTANCE.setUserEmail(UserAccount.INSTANCE.getEmail());
            FeedbackInfo.INSTANCE.setUserId(UserAccount.INSTANCE.getUserId());
            FeedbackInfo.INSTANCE.setAboStatus(UserAccount.INSTANCE.getAboStatus());

            // The rating parameters are cast straight to String from the raw config map; a missing
            // key stores null.
            Map params = evBaseLoaded.getConfig().getParams();

            FeedbackInfo.INSTANCE.setRatingDownload((String) params.get("RatingDownload"));
            FeedbackInfo.INSTANCE.setRatingAppSession((String) params.get("RatingAppSession"));
            FeedbackInfo.INSTANCE.setRatingMonths((String) params.get("RatingMonths"));
            FeedbackInfo.INSTANCE.setRatingOnlineDays((String) params.get("RatingOnlineDays"));
            FeedbackInfo.INSTANCE.setRatingOnlineSession((String) params.get("ROnlineSession"));
            FeedbackInfo.INSTANCE.setLoadedData(evBaseLoaded.getData());
        } catch (Exception ex) {
            // ignored
        }

        try {
            showOnboarding();
        } catch (Exception ex) {
            // ignored
        }

        ContentCleanup.INSTANCE.cleanUp();
        boolean isMigrated = App.getPrefs().getBoolean("spMigrationDone", false);

        // Data migration runs until the preference flag is set; once migrated, the subscription
        // status is updated instead.
        if (!isMigrated) {
            DataMigration.INSTANCE.start(this);
        } else {
            AboStatusUpdater.INSTANCE.update(MainActivity.this);
        }

        {
            try {
                // Reads the "productMapping" parameter as a JSON object of string pairs; for
                // example an object with key "a" and value "b" gives a map of a to b, used by
                // ConfigHolder.mapProductId for purchases.
                final String json = (String) evBaseLoaded.getConfig().getParams().get("productMapping");

                if (json != null && !json.isEmpty()) {
                    JSONObject root = new JSONObject(json);
                    final HashMap<String, String> prods = new HashMap<>();

                    for (Iterator<String> iter = root.keys(); iter.hasNext(); ) {
                        String k = iter.next();
                        String v = root.getString(k);

                        prods.put(k, v);
                    }

                    // An empty object leaves the current mapping as it is, and a parse error is
                    // swallowed.
                    if (prods.size() > 0) {
                        ConfigHolder.setProductMapping(prods);
                    }
                }
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * Extends the base reader intent with the issue title, formatted release date, ad flag and
     * feedback details, so the reader screen can build its menu and feedback report without
     * calling back into this activity.
     */
    @Override
    public ActivityRouter.PdfReaderBuilder buildPdfReader(Issue document, int initialPage, boolean disableJsFeatures, boolean disableCrop) {
        ActivityRouter.PdfReaderBuilder reader = super.buildPdfReader(document, initialPage, disableJsFeatures, disableCrop);

        reader.getIntent().putExtra("PDF_BURGER_TITLE", document.getTitle());
        reader.getIntent().putExtra("PDF_BURGER_DATE", DateFormats.DATE_FORMAT.format(document.getReleaseDate()));
        reader.getIntent().putExtra("extra_ads_enabled", IssueHelper.isAdsEnabled(document));

        // The feedback extras share one try block, so a failure leaves the later ones unset while
        // the reader still opens.
        try {
            reader.getIntent().putExtra("extra_feedback_app_name", getResources().getString(com.prirovan.connector.sdk.R.string.app_name));
            reader.getIntent().putExtra("extra_feedback_hardware_name", AppConfig.device.getHardwareName());
            reader.getIntent().putExtra("extra_feedback_os_version", Build.VERSION.RELEASE);
            reader.getIntent().putExtra("extra_feedback_app_version", BaseApp.getInstance().getAppVersion());
            reader.getIntent().putExtra("extra_feedback_app_id", AppConfig.feedbackAppIdEnabled ? getString(R.string.feedbackMailAppIdTemplate, ConnectivityChecker.getInstance().getAppId()) : "");
            reader.getIntent().putExtra("extra_feedback_device_id", ConnectivityChecker.getInstance().getDeviceId());
            reader.getIntent().putExtra("extra_feedback_c1_id", AdViewCache.getInstance().getC1Id());
            reader.getIntent().putExtra("extra_user_sso_email", UserAccount.INSTANCE.getEmail());
            reader.getIntent().putExtra("extra_user_sso_id", UserAccount.INSTANCE.getUserId());
            reader.getIntent().putExtra("extra_feedback_abo_status", UserAccount.INSTANCE.getAboStatus());
            reader.getIntent().putExtra("extra_feedback_mail", DateFormats.getFeedbackMail());
        } catch (Exception ex) {
            // ignored
        }

        // The article share base URL is added only when app data, its config and the parameter all
        // exist.
        if (App.getInstance().getAppData() != null && App.getInstance().getAppData().getConfig() != null) {
            String url = App.getInstance().getAppData().getConfig().getParam("shareArtBaseUrl");
            if (url != null) {
                reader.getIntent().putExtra("extra_article_share_url", url);
            }
        }

        return reader;
    }
}
