/*
 * Builds the burger menu's help and feedback panel and turns each of its five buttons into an
 * outside action: a store rating page, a share sheet, a prefilled feedback email, an in-app FAQ
 * web view, or closing the panel. onCreateView inflates the layout, binds every button to the one
 * shared clickListener and prepares the no-network dialog; the listener tells buttons apart by
 * comparing view references. The email body is filled from app configuration, device data and the
 * user's account and ticket state. Most outside launches sit in try blocks, so a missing target
 * app does nothing visible.
 */
package com.obnomex.baseapp.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.managers.TicketsMigration;
import com.obnomex.baseapp.managers.Tracker;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.baseapp.tickets.Ticket;
import com.obnomex.baseapp.tickets.TicketManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ConnectivityChecker;
import com.obnomex.p4p.AppConfig;

import de.tortano.epaper.android.uni.R;

/**
 * Fragment to show section with user feedback controls inside burger menu section.
 */
public class BurgerMenuFeedbackSectionFragment extends BaseFragment {

    /**
     * Serves as the fragment tag, the key popFragment removes when the close button is pressed,
     * and the log tag.
     */
    public static final String TAG = BurgerMenuFeedbackSectionFragment.class.getSimpleName();

    protected View ratingButton;
    protected View appShareButton;
    protected View feedbackButton;
    protected View closeButton;
    protected View faqButton;

    /**
     * Built in onCreateView and shown only by the FAQ branch when the device is offline.
     */
    protected Dialogs.GenericAlertDialog noNetworkDialog;

    /**
     * A single listener serves all buttons and branches on view identity, so each button field
     * must be assigned in onCreateView before any click arrives.
     */
    protected final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view == ratingButton) {
                Context context = getContext();
                // The outer catch swallows any other failure, including a null context or a failed
                // web fallback, so a tap never crashes the menu.
                try {
                    // The market scheme asks an installed store app to open this package's own
                    // listing.
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // These flags open the store in a separate task and keep it out of history, so
                    // returning leaves the user where they were in the app.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // No store app installed, fall back to the web store page
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                } catch (Exception ex) {
                }
                // Recorded whether or not a store page actually opened.
                Tracker.INSTANCE.trackEvent("epaper_menu_app_bewerten");
            } else if (view == appShareButton) {
                String template = getString(R.string.burger_menu_feedback_app_share_message);
                Context context = getContext();
                // Without a context the link part becomes an empty string, and the message is
                // still built and formatted.
                String storeUrl = context == null ? ""
                        : "http://play.google.com/store/apps/details?id=" + context.getPackageName();
                // The share message template is expected to hold one format placeholder, which
                // receives the store URL.
                String shareText = String.format(template, storeUrl);
                Context shareContext = getContext();
                String title = getString(R.string.burger_menu_feedback_app_share_title);
                if (shareContext != null) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        intent.setType("text/plain");
                        // The chooser is given an empty title, so the system shows its own default
                        // heading.
                        shareContext.startActivity(Intent.createChooser(intent, ""));
                    } catch (Exception ex) {
                    }
                }
                Tracker.INSTANCE.trackEvent("epaper_menu_app_weiterempfehlen");
            } else if (view == closeButton) {
                // Removes this panel by its tag and goes back to whatever the activity showed
                // before it.
                getMainActivity().popFragment(TAG);
            } else if (view == feedbackButton) {
                MainActivity activity = getMainActivity();
                // If app data or its config is missing, no mail is composed, but the event is
                // still tracked below.
                if (App.getInstance().getAppData() != null) {
                    AppConfig config = App.getInstance().getAppData().getConfig();
                    if (config != null) {
                        // Recipient lookup order: the entry for the current language, then the
                        // "de" entry, then the app-wide default. For example, with language "en"
                        // and no "en" key, the "de" address is used; if that is also missing or
                        // empty, App.getFeedbackEmail() is used.
                        String recipient = config.getFeedbackEmails().get(ConnectivityChecker.getInstance().getLanguage());
                        if (recipient == null) {
                            recipient = config.getFeedbackEmails().get("de");
                        }
                        if (recipient == null || recipient.length() == 0) {
                            recipient = App.getInstance().getFeedbackEmail();
                        }
                        String deviceId = ConnectivityChecker.getInstance().getDeviceId();
                        String appIdLine = "";
                        // The app id line is added only when the static flag is on; otherwise an
                        // empty string fills its slot in the template.
                        if (AppConfig.feedbackAppIdEnabled) {
                            appIdLine = activity.getString(R.string.feedbackMailAppIdTemplate,
                                    ConnectivityChecker.getInstance().getAppId());
                        }
                        String bodyTemplate = activity.getResources().getText(R.string.feedbackMailBodyTemplate).toString();
                        UserAccount account = UserAccount.INSTANCE;
                        Ticket ticket = account.getTicket();
                        String ticketState;
                        // A ticket that is missing and a ticket that fails isValid() both produce
                        // the second state string.
                        if (ticket != null && ticket.isValid()) {
                            ticketState = "g\u00fcltig";
                        } else {
                            ticketState = "ung\u00fcltig";
                        }
                        String body;
                        // The resource boolean decides whether the body template expects ten
                        // arguments or eleven, the eleventh being the migration info. The template
                        // resource and this flag must agree, or String.format leaves placeholders
                        // unfilled or throws.
                        if (!activity.getResources().getBoolean(R.bool.tickets10MigrationRequired)) {
                            body = String.format(bodyTemplate,
                                    BaseApp.getInstance().getAppVersion(),
                                    Build.VERSION.RELEASE,
                                    AppConfig.device.getHardwareName(),
                                    deviceId,
                                    activity.getString(com.prirovan.connector.sdk.R.string.app_name),
                                    appIdLine,
                                    ticketState,
                                    TicketManager.getInstance().getTicketSummary(),
                                    account.getAccountName(),
                                    account.getAccountId());
                        } else {
                            body = String.format(bodyTemplate,
                                    BaseApp.getInstance().getAppVersion(),
                                    Build.VERSION.RELEASE,
                                    AppConfig.device.getHardwareName(),
                                    deviceId,
                                    activity.getString(com.prirovan.connector.sdk.R.string.app_name),
                                    appIdLine,
                                    ticketState,
                                    TicketManager.getInstance().getTicketSummary(),
                                    account.getAccountName(),
                                    account.getAccountId(),
                                    TicketsMigration.INSTANCE.getMigrationInfo());
                        }
                        // ACTION_SENDTO with a bare mailto URI limits the choice of apps to email
                        // clients; the address travels in EXTRA_EMAIL.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                        intent.putExtra(Intent.EXTRA_SUBJECT,
                                activity.getResources().getText(R.string.feedbackMailSubject));
                        // The body template may contain HTML markup; Html.fromHtml renders it and
                        // toString drops the formatting, so the mail carries plain text.
                        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body).toString());
                        // With no email app installed the launch fails quietly and no message is
                        // shown to the user.
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                        }
                    }
                }
                // Tracked even when config was missing and no mail was started.
                Tracker.INSTANCE.trackEvent("epaper_menu_app_feedback_senden");
            } else if (view == faqButton) {
                // When offline, the FAQ is not opened and the shared dialog explains why.
                if (!ConnectivityChecker.isOnline()) {
                    try {
                        // The tag check keeps repeated taps from stacking several copies of the
                        // dialog.
                        if (getChildFragmentManager().findFragmentByTag("no_network_dialog") == null) {
                            noNetworkDialog.show(getChildFragmentManager(), "no_network_dialog");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                    // Returning here skips the FAQ tracking and leaves the drawer open.
                    return;
                }

                // "faqUrl" is a key the activity resolves to the page to load, not a URL.
                getMainActivity().openWebView("faqUrl");
                Tracker.INSTANCE.trackEvent("epaper_menu_app_faq");
                getMainActivity().closeDrawer();
            }
        }
    };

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
        // The instance is kept across configuration changes; views and the dialog are rebuilt in
        // onCreateView each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_burger_menu_feedback, container, false);

        ratingButton = rootView.findViewById(R.id.burger_menu_rating_btn);
        ratingButton.setOnClickListener(clickListener);

        appShareButton = rootView.findViewById(R.id.burger_menu_app_share_btn);
        appShareButton.setOnClickListener(clickListener);

        feedbackButton = rootView.findViewById(R.id.burger_menu_feedback_btn);
        feedbackButton.setOnClickListener(clickListener);

        closeButton = rootView.findViewById(R.id.burger_menu_close_btn);
        closeButton.setOnClickListener(clickListener);

        faqButton = rootView.findViewById(R.id.burger_menu_faq_btn);
        faqButton.setOnClickListener(clickListener);

        // A new dialog is created every time the view is created, so after a rotation the field
        // points to a fresh dialog with the same message and button.
        noNetworkDialog = Dialogs.GenericAlertDialog.newInstance(null);
        noNetworkDialog.setMessage(getString(R.string.burger_menu_no_network_message));
        noNetworkDialog.setPositiveText(getString(R.string.ok_label));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
