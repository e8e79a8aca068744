/*
 * Renders the side menu, which has a fixed ePaper section, a dynamic online section and a shared
 * search box, and sends taps to activity navigation, web views, child panels, the store or the
 * shop. currentSection (1 for ePaper, 2 for online) decides which section is visible, which saved
 * query the search field shows, and where performSearch sends a query. The online section is
 * rebuilt from OnlineMenuManager's items when the view is created and again on each
 * "evOnlineItemLoaded" event. The event listener, registered in onResume and removed in onDestroy,
 * also switches sections on app state changes and refreshes the login buttons when document access
 * changes. All view-touching helpers depend on onCreateView having bound the fields first.
 */
package com.obnomex.baseapp.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.events.AppStateChangedEvent;
import com.obnomex.baseapp.events.OnlineItemLoadedEvent;
import com.obnomex.baseapp.events.OnlineMenuItemClickedEvent;
import com.obnomex.baseapp.managers.StartSection;
import com.obnomex.baseapp.managers.Tracker;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.baseapp.menu.OnlineMenuItem;
import com.obnomex.baseapp.menu.OnlineMenuManager;
import com.obnomex.baseapp.util.DateFormats;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ConnectivityChecker;

import de.tortano.epaper.android.uni.R;

import java.net.URLEncoder;
import java.util.List;

/**
 * Main fragment to show burger menu (side menu).
 */
public class BurgerMenuFragment extends BaseFragment {

    public static final String TAG = BurgerMenuFragment.class.getSimpleName();

    // 1 = ePaper section, 2 = online section
    protected int currentSection = 1;

    /**
     * The list most recently rendered; it is replaced only by a non-empty list.
     */
    protected List<OnlineMenuItem> menuItems;

    /**
     * Set in onCreateView from the fragment's context and reused by loadOnlineItems to inflate
     * rows.
     */
    protected LayoutInflater inflater;
    protected View searchButton;
    protected EditText searchEdit;
    protected View ssoLoginButton;
    protected View ssoUserInfoButton;
    protected View infoExpandButton;
    protected View infoCollapseButton;
    protected View infoSection;

    protected View closeButton;
    protected View feedbackSectionButton;
    protected View demoPdfButton;
    protected View settingsButton;
    protected View storageButton;

    protected View imprintButton;
    protected View privacyButton;
    protected View termsButton;

    protected View shopButton;

    protected View searchContainer;

    protected ViewGroup ePaperSection;
    protected ViewGroup onlineSection;

    protected TextView logoutAccountLabel;
    protected TextView appVersionLabel;

    /**
     * Each section keeps its own query text, which setSection puts back into the shared search
     * field when switching sections.
     */
    protected String ePaperSearchQuery;
    protected String onlineSearchQuery;

    /**
     * One dialog is shared by the legal links and the online items, so each caller sets its own
     * message before showing it.
     */
    protected Dialogs.GenericAlertDialog noNetworkDialog;

    /**
     * Dispatches by view identity across all fixed menu buttons; online rows use
     * onlineItemClickListener instead.
     */
    protected final View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Expand and collapse swap visibility between the expand button and the info section,
            // so exactly one of them is shown.
            if (view == infoExpandButton) {
                infoExpandButton.setVisibility(View.GONE);
                infoSection.setVisibility(View.VISIBLE);
                Tracker.INSTANCE.trackEvent("epaper_menu_infos");
            } else if (view == infoCollapseButton) {
                infoSection.setVisibility(View.GONE);
                infoExpandButton.setVisibility(View.VISIBLE);
            } else if (view == closeButton) {
                getMainActivity().closeDrawer();
                Tracker.INSTANCE.trackEvent("epaper_menu_close");
            } else if (view == feedbackSectionButton) {
                getMainActivity().showFeedbackSection();
                Tracker.INSTANCE.trackEvent("epaper_menu_hilfe_feedback");
            } else if (view == demoPdfButton) {
                getMainActivity().openArchive();
                getMainActivity().closeDrawer();
                Tracker.INSTANCE.trackEvent("epaper_menu_demoausgabe");
            } else if (view == settingsButton) {
                getMainActivity().showSettingsSection();
                Tracker.INSTANCE.trackEvent("epaper_menu_einstellungen");
            } else if (view == storageButton) {
                // The storage panel is added on top of the menu in the side menu container,
                // without replacing it and without a back stack entry.
                FragmentTransaction ft = getMainActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.main_side_menu_container, new BurgerMenuStorageFragment(),
                        BurgerMenuStorageFragment.TAG);
                ft.commit();
                Tracker.INSTANCE.trackEvent("epaper_menu_speicher_verwalten");
            } else if (view == ssoLoginButton) {
                getMainActivity().openLogin();
                Tracker.INSTANCE.trackEvent("epaper_menu_anmelden");
                getMainActivity().closeDrawer();
            } else if (view == searchButton) {
                // The search runs for whichever section is current; the drawer is then closed and
                // the keyboard hidden.
                String query = searchEdit.getText().toString();
                performSearch(query);
                DateFormats.hideKeyboard(getContext(), view);
                Tracker.INSTANCE.trackEventWithValue("epaper_menu_search", query);
                getMainActivity().closeDrawer();
            } else if (view == ssoUserInfoButton) {
                FragmentTransaction ft = getMainActivity().getSupportFragmentManager().beginTransaction();
                ft.add(R.id.main_side_menu_container, new BurgerMenuUserInfoFragment(), BurgerMenuUserInfoFragment.TAG);
                ft.commit();
                Tracker.INSTANCE.trackEvent("epaper_menu_sie_sind_angemeldet");
            } else if (view == imprintButton || view == privacyButton || view == termsButton) {
                // The three legal links share one offline check; the message is reset here because
                // an online-item tap may have left a different one on the shared dialog.
                if (!ConnectivityChecker.isOnline()) {
                    try {
                        String obligationsMsg = getString(R.string.burger_menu_no_network_message);
                        noNetworkDialog.setMessage(obligationsMsg);
                        // The tag lookup keeps a second copy of the dialog from being shown while
                        // one is already up.
                        if (getChildFragmentManager().findFragmentByTag("no_network_dialog") == null) {
                            noNetworkDialog.show(getChildFragmentManager(), "no_network_dialog");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                    return;
                }

                // The string keys passed to openWebView are resolved by the activity into the
                // actual pages.
                if (view == imprintButton) {
                    getMainActivity().openWebView("imprintUrl");
                    Tracker.INSTANCE.trackEvent("epaper_menu_impressum");
                    getMainActivity().closeDrawer();
                } else if (view == privacyButton) {
                    getMainActivity().openWebView("privacyUrl");
                    Tracker.INSTANCE.trackEvent("epaper_menu_datenschutz");
                    getMainActivity().closeDrawer();
                } else if (view == termsButton) {
                    getMainActivity().openWebView("termsUrl");
                    Tracker.INSTANCE.trackEvent("epaper_menu_nutzungshinweise");
                    getMainActivity().closeDrawer();
                }
            } else if (view == shopButton) {
                String url = "";
                try {
                    // Any failure, such as missing app data or config, leaves url empty so the
                    // built-in default address is used.
                    url = App.getInstance().getAppData().getConfig().getParam("shopUrl");
                } catch (Exception ex) {
                }
                if (url == null || url.isEmpty()) {
                    url = "https://shop.newspaper.example/?utm_source=app&utm_medium=app&utm_content=menu&utm_campaign=app";
                }
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "https://" + url;
                }
                Uri uri = Uri.parse(url);
                try {
                    // If no app can open the link, the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ex) {
                }
            }
        }
    };

    /**
     * Serves every dynamically built online row; offline taps show the online-specific message and
     * do nothing else.
     */
    protected final View.OnClickListener onlineItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!ConnectivityChecker.isOnline()) {
                try {
                    String onlineNoNetworkMessage = getString(R.string.burger_menu_no_network_online_message);
                    noNetworkDialog.setMessage(onlineNoNetworkMessage);
                    if (getChildFragmentManager().findFragmentByTag("no_network_dialog") == null) {
                        noNetworkDialog.show(getChildFragmentManager(), "no_network_dialog");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
                return;
            }

            // The tag was set to the row's OnlineMenuItem in loadOnlineItems; opening the item is
            // left to whoever listens for the posted event.
            OnlineMenuItem menuItem = (OnlineMenuItem) view.getTag();
            EventBus.post("evOnlineMenuItemClicked", new OnlineMenuItemClickedEvent(menuItem));
            String menuType = menuItem.getTitle() != null ? menuItem.getTitle().toLowerCase() : "";
            // The event name is built from the lower-cased title, for example a title "Sport"
            // gives "epaper_menu_sport"; a null title gives just "epaper_menu_".
            String trackScreenName = "epaper_menu_" + menuType;
            Tracker.INSTANCE.trackEvent(trackScreenName);
            getMainActivity().closeDrawer();
        }
    };

    protected final TextView.OnEditorActionListener editorActionListener =
            new SearchEditorActionListener(this);

    /**
     * Handles three bus events by name, each with a different payload type, and acts only while
     * the fragment is attached, since every branch touches views.
     */
    protected final EventListener eventListener = new EventListener() {

        @Override
        public boolean onEvent(String eventName, Object data) {
            if (!isAdded()) {
                // Returning false reports the event as not handled while the fragment is detached.
                return false;
            }

            if ("evOnlineItemLoaded".equalsIgnoreCase(eventName)) {
                OnlineItemLoadedEvent evOnlineEvent = (OnlineItemLoadedEvent) data;
                loadOnlineItems(evOnlineEvent.getItems());
            } else if ("evAppStateChanged".equalsIgnoreCase(eventName)) {
                AppStateChangedEvent evAppState = (AppStateChangedEvent) data;
                setSection(evAppState.getAppState());
            } else if ("evDocAccessUpdated".equalsIgnoreCase((eventName))) {
                updateLoginState();
            }

            return true;
        }

    };

    /**
     * The section set here can be replaced in onCreateView by the stored start-section preference
     * when no saved state exists.
     */
    public static BurgerMenuFragment newInstance(int section) {
        BurgerMenuFragment fragment = new BurgerMenuFragment();
        fragment.currentSection = section;
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean consumesBackPress() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps currentSection and both search queries across configuration changes,
        // while the views are rebound in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_burger_menu, container, false);

        this.inflater = LayoutInflater.from(getContext());

        searchButton = rootView.findViewById(R.id.burger_menu_search_btn);
        searchButton.setOnClickListener(menuClickListener);

        searchEdit = rootView.findViewById(R.id.burger_menu_search_edit);
        searchEdit.setOnEditorActionListener(editorActionListener);

        ssoLoginButton = rootView.findViewById(R.id.burger_menu_sso_login_btn);
        ssoLoginButton.setOnClickListener(menuClickListener);
        ssoUserInfoButton = rootView.findViewById(R.id.burger_menu_sso_user_info_btn);
        ssoUserInfoButton.setOnClickListener(menuClickListener);
        logoutAccountLabel = rootView.findViewById(R.id.burger_item_logout_account_label);

        infoExpandButton = rootView.findViewById(R.id.burger_menu_btn_info_expand);
        infoExpandButton.setOnClickListener(menuClickListener);
        infoCollapseButton = rootView.findViewById(R.id.burger_menu_btn_info_collapse);
        infoCollapseButton.setOnClickListener(menuClickListener);
        infoSection = rootView.findViewById(R.id.burger_menu_section_info);

        closeButton = rootView.findViewById(R.id.burger_menu_close_btn);
        closeButton.setOnClickListener(menuClickListener);
        feedbackSectionButton = rootView.findViewById(R.id.burger_menu_feedback_section_btn);
        feedbackSectionButton.setOnClickListener(menuClickListener);
        demoPdfButton = rootView.findViewById(R.id.burger_menu_demo_pdf_btn);
        demoPdfButton.setOnClickListener(menuClickListener);
        settingsButton = rootView.findViewById(R.id.burger_menu_settings_btn);
        settingsButton.setOnClickListener(menuClickListener);
        storageButton = rootView.findViewById(R.id.burger_menu_storage_btn);
        storageButton.setOnClickListener(menuClickListener);

        shopButton = rootView.findViewById(R.id.burger_menu_tsp_shop_btn);
        shopButton.setOnClickListener(menuClickListener);

        imprintButton = rootView.findViewById(R.id.burger_menu_imprint_btn);
        imprintButton.setOnClickListener(menuClickListener);

        privacyButton = rootView.findViewById(R.id.burger_menu_privacy_btn);
        privacyButton.setOnClickListener(menuClickListener);

        termsButton = rootView.findViewById(R.id.burger_menu_terms_btn);
        termsButton.setOnClickListener(menuClickListener);

        ePaperSection = rootView.findViewById(R.id.burger_menu_epaper_section);
        onlineSection = rootView.findViewById(R.id.burger_menu_online_section);

        searchContainer = rootView.findViewById(R.id.incl_burger_item_search);
        appVersionLabel = rootView.findViewById(R.id.burger_menu_app_ver_label);

        noNetworkDialog = Dialogs.GenericAlertDialog.newInstance(null);
        noNetworkDialog.setMessage(getString(R.string.burger_menu_no_network_message));
        noNetworkDialog.setPositiveText(getString(R.string.ok_label));

        // On a retained instance the queries already hold text, so only a first creation sets them
        // to empty.
        if (ePaperSearchQuery == null) {
            ePaperSearchQuery = "";
        }
        if (onlineSearchQuery == null) {
            onlineSearchQuery = "";
        }
        // Only a fresh start, with no saved state, reads the start-section preference; a restored
        // view keeps its current section.
        if (savedInstanceState == null) {
            try {
                StartSection section = null;
                Context ctx = getContext();
                if (ctx != null) {
                    SharedPreferences preferences = ctx.getApplicationContext().
                            getSharedPreferences("startSectionManagerPref", Context.MODE_MULTI_PROCESS);
                    // A missing preference counts as "online". Any failure here, including a
                    // stored value that matches neither known string, leaves currentSection
                    // unchanged.
                    String stringSection = preferences.getString("spParamStartSection", "online");
                    if ("ePaper".equals(stringSection)) {
                        section = StartSection.E_PAPER;
                    } else if ("online".equals(stringSection)) {
                        section = StartSection.ONLINE;
                    }
                }

                // Enum ordinal 0 maps to section 1 and ordinal 1 to section 2; any other ordinal
                // leaves the section as it was.
                switch (section.ordinal()) {
                    case 0: {
                        currentSection = 1;
                        break;
                    }
                    case 1: {
                        currentSection = 2;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // These calls come after all view fields are bound, because each of them writes to those
        // views.
        updateLoginState();
        setSection(currentSection);
        loadOnlineItems(OnlineMenuManager.INSTANCE.getMenuItems());

        String appVersionTemplate = getString(R.string.burger_menu_app_version_template);
        // The version template is expected to hold one placeholder for the app version string.
        appVersionLabel.setText(String.format(appVersionTemplate, BaseApp.getInstance().getAppVersion()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume, and setSection reapplies the current section in
        // case an event changed it while the menu was not in front.
        EventBus.register("evOnlineItemLoaded", eventListener);
        EventBus.register("evAppStateChanged", eventListener);
        EventBus.register("evDocAccessUpdated", eventListener);
        setSection(currentSection);
    }

    @Override
    public void onDestroy() {
        // Off the bus, which would otherwise keep the fragment.
        EventBus.unsubscribe(eventListener);
        super.onDestroy();
    }

    /**
     * A null or empty list returns early and leaves the rows already shown, so a failed load does
     * not blank the menu. Otherwise all rows are removed and rebuilt in list order.
     */
    protected void loadOnlineItems(List<OnlineMenuItem> menuItems) {
        if (menuItems == null || menuItems.size() == 0) {
            return;
        }

        this.menuItems = menuItems;

        onlineSection.removeAllViews();
        for (OnlineMenuItem menuItem : this.menuItems) {
            // Space entries become spacer views with no tag and no listener, so they cannot be
            // clicked.
            if (menuItem.isSpace()) {
                View space = inflater.inflate(R.layout.burger_item_space, onlineSection, false);
                onlineSection.addView(space);
            } else {
                View item = inflater.inflate(R.layout.burger_item, onlineSection, false);
                TextView title = item.findViewById(R.id.burger_item_title);
                ImageView icon = item.findViewById(R.id.burger_item_icon);

                String iconName = menuItem.getIcon();
                if (icon != null) {
                    // An empty icon name hides the icon; "tplus" and "home" pick specific
                    // drawables, and any other name shows the layout's default image.
                    if (iconName == null || iconName.isEmpty()) {
                        icon.setVisibility(View.GONE);
                    } else {
                        icon.setVisibility(View.VISIBLE);
                        if ("tplus".equalsIgnoreCase(iconName)) {
                            icon.setImageResource(R.drawable.ic_person_start_black_24dp);
                        } else if ("home".equalsIgnoreCase(iconName)) {
                            icon.setImageResource(R.drawable.icon_magazine);
                        }
                    }
                }

                String itemTitle = menuItem.getTitle();
                title.setText(itemTitle);
                item.setTag(menuItem);
                item.setClickable(true);
                item.setOnClickListener(onlineItemClickListener);
                onlineSection.addView(item);
            }
        }
    }

    /**
     * The query is handed on before the field and the stored query are cleared, so the search box
     * starts empty on the next opening.
     */
    protected void performSearch(String query) {
        switch (currentSection) {
            case 1:
                ePaperSearchQuery = query;
                ePaperSearchQuery = "";
                searchEdit.setText("");
                // ePaper searches stay inside the app and show results for the raw query.
                getMainActivity().showSearchResults(query);
                Tracker.INSTANCE.trackEventWithValue("epaper_menu_search", query);
                break;
            case 2:
                onlineSearchQuery = query;
                onlineSearchQuery = "";
                searchEdit.setText("");
                MainActivity activity = getMainActivity();
                String searchUrl = "";
                try {
                    // The query is URL-encoded and appended to the configured search URL or the
                    // built-in default, for example "a b" becomes "a+b". If encoding or the config
                    // lookup throws, searchUrl stays empty and resetToHome is still called with
                    // "".
                    String encodedQuery = URLEncoder.encode(query, "UTF-8");
                    String onlineSearchUrl = App.getInstance().getAppData().getConfig().getParam("onlineSearchURL");
                    if (onlineSearchUrl == null) {
                        onlineSearchUrl = "https://staging.newspaper.example/suche?q=";
                    }
                    searchUrl = onlineSearchUrl + encodedQuery;
                } catch (Exception ignored) {
                }
                activity.resetToHome(searchUrl);
                break;
        }
    }

    /**
     * The account label is only changed while logged in; when logged out it is hidden together
     * with the user info button, so stale text there is not seen.
     */
    protected void updateLoginState() {
        if (UserAccount.INSTANCE.isLoggedIn()) {
            logoutAccountLabel.setText(UserAccount.INSTANCE.getAccountName());
            ssoUserInfoButton.setVisibility(View.VISIBLE);
            ssoLoginButton.setVisibility(View.GONE);
        } else {
            ssoUserInfoButton.setVisibility(View.GONE);
            ssoLoginButton.setVisibility(View.VISIBLE);
        }
    }

    protected void setSection(int section) {
        this.currentSection = section;
        // Switching restores the target section's own stored query into the shared search field.
        switch (section) {
            case 1:
                onlineSection.setVisibility(View.GONE);
                ePaperSection.setVisibility(View.VISIBLE);
                searchEdit.setText(ePaperSearchQuery);
                break;
            case 2:
                onlineSection.setVisibility(View.VISIBLE);
                ePaperSection.setVisibility(View.GONE);
                searchEdit.setText(onlineSearchQuery);
                break;
        }
    }
}
