/*
 * Base activity that tracks live activities on a shared static stack, shows loading, alert, hello
 * and in-app message dialogs, and opens or refreshes issues in the PDF reader. onResume moves the
 * activity to the top of the stack and makes it App's current activity; onStop and onDestroy take
 * it off and hand that role to the next entry or null. The message methods check config and
 * session, take texts from App's message map, update MessageState and pass everything to an
 * InAppMessageDialogFragment as Bundle arguments. onCreate builds the progress dialog, update
 * popup, keyboard service and state tracker, so the other methods depend on it having run. An exit
 * request is deferred to onDestroy, which ends the process.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.analytics.Analytics;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.deeplink.DeepLinkHandler;
import com.obnomex.p4p.inappmsg.InAppMessageManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.model.ContentItem;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.LocalIssue;
import com.obnomex.p4p.model.MessageState;
import com.obnomex.p4p.model.purchase.Purchase;
import com.obnomex.p4p.model.purchase.SubscriptionPurchase;
import com.obnomex.p4p.model.purchase.TrialPurchase;
import com.obnomex.pdf.ActivityRouter;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.uilib.UiLibSettings;
import com.obnomex.util.gui.DelayedAction;
import com.obnomex.util.gui.ProgressController;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import support.core.activity.ActivityRegistry;
import support.core.permission.SyncLock;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Stack;

/**
 * Base activity class which supports the app in calling update and dialogue functionalities
 */
public class P4PActivity extends P4PActivityBase implements ProgressController {

    // Stores the currently active activities
    private static final Stack<P4PActivity> activeActivities = new Stack();

    // true while the activity is resumed
    private boolean resumed = false;

    // A progress dialogue box associated with the activity
    private ProgressDialog loadingDialog;

    // The currently shown in-app message dialog, if any
    protected InAppMessageDialogFragment inAppMessageFragment = null;

    // Exit the process when the activity is destroyed
    private boolean exitRequested = false;

    // Default alert dialogue box
    public AlertDialog showAlertDialog(int titleId, int messageId, int buttonTextId,
                                       DialogInterface.OnClickListener listener) {

        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // A resource id of 0 means "not given": the title and message are then left unset, and a
        // zero button id falls back to the platform OK label. The listener is passed through
        // unchanged to the positive button.
        if (titleId != 0) {
            builder.setTitle(titleId);
        }

        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        if (buttonTextId == 0) {
            builder.setPositiveButton(android.R.string.ok, listener);
        } else {
            builder.setPositiveButton(buttonTextId, listener);
        }

        // The dialog is created and shown at once, and the instance is returned so the caller can
        // dismiss it later.
        dialog = builder.create();
        dialog.show();

        return dialog;

    }

    // Popup dialog box for where the user is presented with a list of options if there is an update available
    private AlertDialog updatePopupDialog;

    // The issue and argument waiting for a choice in the update popup
    Issue pendingIssue;
    /**
     * Written only by showIssueUpdatePopup, and only when the popup is actually shown; an older
     * value stays until the next popup.
     */
    Object pendingArgument;
    /**
     * Reset to null at the start of showIssueUpdatePopup; nothing else in this class assigns it.
     */
    P4PFragment currentFragment;
    @Override
    public void showProgress() {

       // Returns quietly if onCreate has not yet created the dialog. The message is set again on
       // each call, so any other text set on the dialog is replaced by the loading text.
       if (loadingDialog == null) {
           return;
       }

        loadingDialog.setMessage(getText(R.string.app_loading));

        loadingDialog.show();

    }

    // Used to hide the soft keyboard
    private InputMethodManager inputMethodManager;
    /**
     * inputMethodManager is fetched in onCreate, so this must not be called before then; flags 0
     * asks for no special hide behaviour.
     */
    public void hideKeyboard(View view){
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    @Override
    public void hideProgress() {

        // Only a showing dialog is dismissed, so repeated calls do nothing.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            return;
        }
        loadingDialog.dismiss();
    }

    // Shows the hello, update and EOL messages
    public void layoutShowAllHelloMessages(View view) {

        // No hello message layout configured
        if (AppConfig.helloMessageLayoutId == 0) {
            return;
        }
        // A missing or invalid session ends the method without showing anything.
        Session session = App.get().getSession();
        if (session == null || !session.isValid()) {
            return;
        }

        MessageState messageState = App.get().getSession().getUserData().getMessageState();
        if (null == messageState) {
            return;
        }

        // Here the hello and update states are marked shown unconditionally, even when their texts
        // are null; only the EOL state depends on the purchase check below.
        String helloMessageString = App.get().getMessageTexts().get("NORMAL_MESSAGE");
        messageState.markHelloShown();

        String updateMessageString = App.get().getMessageTexts().get("UPDATE_MESSAGE");
        messageState.markUpdateShown();

        String eolMessageString = App.get().getMessageTexts().get("EOL_MESSAGE");

        // check if subscription expiring
        if(eolMessageString != null) {
            boolean shown = false;

            // The EOL text is kept only if some subscription or trial purchase of the current
            // account has a matching entitlement in the session; purchases of other kinds are
            // skipped. Any exception while reading purchases leaves shown false, which drops the
            // EOL text.
            try {
                for (Purchase purchase : App.get().getBilling().getPurchases(ConnectivityChecker.getInstance().getAccountId())) {
                    if (!(purchase instanceof SubscriptionPurchase) && !(purchase instanceof TrialPurchase))
                        continue;

                    if (App.get().getSession().getEntitlements().find(purchase.getProductId()) != null) {
                        shown = true;
                    }
                }
            } catch (Throwable ignore){}

            // show message only if there is an active subscription
            if(shown) {
                messageState.markEolShown();
            } else {
                eolMessageString = null;
            }

        }

        // With all three texts null no dialog appears; otherwise each text is put into the Bundle
        // as-is, nulls included, and the fragment receives all three keys.
        if (updateMessageString != null || helloMessageString != null || eolMessageString != null) {
            InAppMessageDialogFragment messageDialog = createInAppMessageFragment();

            Bundle args = new Bundle();

            // The dialog fragment gets its layout id and the message strings
            args.putInt("dialogLayoutResId", AppConfig.helloMessageLayoutId);
            args.putString("updateMessageString", updateMessageString);
            args.putString("helloMessageString", helloMessageString);
            args.putString("eolMessageString", eolMessageString);

            boolean shouldDialogBeFullScreen = false;
            // The full-screen key is added only when the configured layout is the full-screen
            // hello layout; otherwise it is absent from the arguments.
            shouldDialogBeFullScreen = (AppConfig.helloMessageLayoutId == R.layout.hello_message_dialog_fullscreen) ? true : false;
            if (shouldDialogBeFullScreen) {
                args.putBoolean("shouldDialogBeFullScreen", shouldDialogBeFullScreen);
            }
            messageDialog.setArguments(args);

            // Set the style of the dialogue to the custom style
            messageDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);

            // Shown with an empty tag and not stored in inAppMessageFragment, so
            // layoutShowNewInappMessages will not dismiss this dialog.
            messageDialog.show(getSupportFragmentManager(), "");

        }
    }

    /**
     * Shows all in-app messages.
     */
    public void layoutShowAllInappMessages(View view) {

        // No in-app message layout configured
        if (AppConfig.inappMessageLayoutId == 0) {
            return;
        }
        Session session = App.get().getSession();
        if (session == null || !session.isValid()) {
            return;
        }
        // The cast to ArrayList is needed because putParcelableArrayList takes that type; a
        // different List implementation from the manager would throw ClassCastException here.
        ArrayList<InappMessage> messages = (ArrayList<InappMessage>) InAppMessageManager.getInstance().getAllMessages();
        // A null or empty list shows nothing.
        if (null != messages && messages.size() > 0) {

            InAppMessageDialogFragment messageDialog = createInAppMessageFragment();
            Bundle args = new Bundle();

            // The dialog fragment gets its layout id and the pending messages
            args.putInt("dialogLayoutResId", AppConfig.inappMessageLayoutId);
            args.putParcelableArrayList("pendingMessages", messages);

            boolean shouldDialogBeFullScreen = false;
            shouldDialogBeFullScreen = (AppConfig.inappMessageLayoutId == R.layout.in_app_message_dialog_fullscreen) ? true : false;
            if (shouldDialogBeFullScreen) {
                args.putBoolean("shouldDialogBeFullScreen", shouldDialogBeFullScreen);
            }
            messageDialog.setArguments(args);

            // Set the style of the dialogue to the custom style
            messageDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);

            // As in the hello variant, this dialog is not tracked in inAppMessageFragment.
            messageDialog.show(getSupportFragmentManager(), "");

        }
    }

    /**
     * Shows only the messages the message state still flags as pending, marks each one shown as
     * its text is taken, and combines them into one hello dialog.
     */
    public void layoutShowNewHelloMessages(View view) {
        // No hello message layout configured
        if (AppConfig.helloMessageLayoutId == 0) {
            return;
        }
        Session session = App.get().getSession();
        if (session == null || !session.isValid()) {
            return;
        }

        MessageState messageState = session.getUserData().getMessageState();
        if (null == messageState) {
            return;
        }

        // The first start message takes precedence over the normal hello message
        String helloMessageString = null;
        // On first start with a configured first-start text, that text wins and hasHelloMessage is
        // not consulted; for example firstStart true with both texts present yields the
        // first-start text.
        if (App.get().getMessageTexts().get("FIRST_START_MESSAGE") != null && App.get().firstStart) {
            helloMessageString = App.get().getMessageTexts().get("FIRST_START_MESSAGE");
            // Change the state to the message having been read
            messageState.markHelloShown();
        }
        else if (messageState.hasHelloMessage()) {
            // The normal text may be null even though the state reports a pending hello; the state
            // is still marked shown.
            helloMessageString = App.get().getMessageTexts().get("NORMAL_MESSAGE");
            // Change the state to the message having been read
            messageState.markHelloShown();
        }

        String eolMessageString = null;

        // The EOL state is marked shown only when its text exists and an entitled subscription or
        // trial purchase is found, so a pending EOL message without one is checked again on the
        // next call.
        if (messageState.hasEolMessage()) {
            eolMessageString = App.get().getMessageTexts().get("EOL_MESSAGE");

            if (eolMessageString != null) {
                // check if subscription expiring
                boolean shown = false;

                try {
                    for (Purchase purchase : App.get().getBilling().getPurchases(ConnectivityChecker.getInstance().getAccountId())) {
                        if (!(purchase instanceof SubscriptionPurchase) && !(purchase instanceof TrialPurchase))
                            continue;

                        if (App.get().getSession().getEntitlements().find(purchase.getProductId()) != null) {
                            shown = true;
                        }
                    }
                } catch (Throwable ignore){}

                // show message only if there is an active subscription
                if (shown) {
                    messageState.markEolShown();
                } else {
                    eolMessageString = null;
                }
            }
        }

        String updateMessageString = null;
        // The update state is marked shown even when no UPDATE_MESSAGE text is configured.
        if (messageState.hasUpdateMessage()) {
            updateMessageString = App.get().getMessageTexts().get("UPDATE_MESSAGE");

            // Change the state to the message having been read
            messageState.markUpdateShown();
        }

        if (updateMessageString != null || helloMessageString != null || eolMessageString != null) {
            InAppMessageDialogFragment messageDialog = createInAppMessageFragment();
            Bundle args = new Bundle();

            args.putInt("dialogLayoutResId", AppConfig.helloMessageLayoutId);
            args.putString("updateMessageString", updateMessageString);
            args.putString("helloMessageString", helloMessageString);
            args.putString("eolMessageString", eolMessageString);

            boolean shouldDialogBeFullScreen = false;
            shouldDialogBeFullScreen = (AppConfig.helloMessageLayoutId == R.layout.hello_message_dialog_fullscreen) ? true : false;
            if (shouldDialogBeFullScreen) {
                args.putBoolean("shouldDialogBeFullScreen", shouldDialogBeFullScreen);
            }
            messageDialog.setArguments(args);

            // Set the style of the dialogue to the custom style
            messageDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);

            messageDialog.show(getSupportFragmentManager(), "");

        }

    }

    /**
     * Replaces any in-app message dialog this activity showed before with one listing the new
     * messages, coupons excluded, and keeps the new fragment in inAppMessageFragment.
     */
    public void layoutShowNewInappMessages(View view) {
        if (AppConfig.inappMessageLayoutId == 0) {
            return;
        }
        // The previous dialog is dismissed before the session check, so an invalid session still
        // clears it without showing a new one.
        if (inAppMessageFragment != null && inAppMessageFragment.isAdded()) {
            inAppMessageFragment.dismiss();
            inAppMessageFragment = null;
        }
        Session session = App.get().getSession();
        if (session == null || !session.isValid()) {
            return;
        }

        // Get the inAppMessages
        ArrayList<InappMessage> messages = (ArrayList<InappMessage>) InAppMessageManager.getInstance().getNewMessages();

        // Remove any "COUPON" messages
        Iterator<InappMessage> iterator = messages.iterator();

        // Removing through the iterator lets entries be dropped while walking the list without a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            InappMessage msg = iterator.next();
            if (msg.getType().equals("COUPON")) {
                iterator.remove();
            }
        }

        // If only coupon messages were new, the list is now empty, nothing is shown and
        // inAppMessageFragment stays null.
        if (messages.size() > 0) {

            InAppMessageDialogFragment messageDialog = createInAppMessageFragment();
            Bundle args = new Bundle();
            args.putInt("dialogLayoutResId", AppConfig.inappMessageLayoutId);
            args.putParcelableArrayList("pendingMessages", messages);

            boolean shouldDialogBeFullScreen = false;
            shouldDialogBeFullScreen = (AppConfig.inappMessageLayoutId == R.layout.in_app_message_dialog_fullscreen) ? true : false;
            if (shouldDialogBeFullScreen) {
                args.putBoolean("shouldDialogBeFullScreen", shouldDialogBeFullScreen);
            }
            messageDialog.setArguments(args);
            messageDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
            messageDialog.show(getSupportFragmentManager(), "");
            // Kept so the next call can dismiss it before showing a newer one.
            inAppMessageFragment = messageDialog;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only checks that the registry singleton exists, throwing NullPointerException if it does
        // not, before the result reaches the base class.
        Objects.requireNonNull(ActivityRegistry.getInstance());

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here for hideKeyboard.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The update popup is built once per activity and reused; its items come from a string
        // array and each choice goes to an IssueUpdateOptionListener that is given this activity.
        builder.setItems(R.array.updateIssuePopupOptions, new IssueUpdateOptionListener(this));

        builder.setTitle(R.string.updateIssuePopupMessage);

        updatePopupDialog = builder.create();

        // Indeterminate and not closed by touches outside it; hideProgress or onDestroy dismisses
        // it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getText(R.string.app_loading));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCanceledOnTouchOutside(false);

        // Must exist before onStart calls start on it and onStop writes to it.
        appStateTracker = new LifecycleSupport.AppStateTracker(this);

        // The launching intent goes to the deep link handler on creation; later intents arrive
        // through onNewIntent.
        DeepLinkHandler.getInstance().handleIntent(getIntent());
    }

    /**
     * Empty here; subclasses can override it.
     */
    public void onAppLoaded(BaseLoadedEvent event) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog goes with the activity, so its window does not outlive it.
        loadingDialog.dismiss();
        // remove returns true only if this activity was still on the stack, for example when
        // onStop did not pop it because another activity was above it; App's current activity then
        // becomes the new top, or null when the stack is empty.
        if (activeActivities.remove(this)) {
            App.get().setCurrentActivity(activeActivities.isEmpty() ? null : activeActivities.peek());
        }
        // Set by finishAndExit or showMessageDialog; System.exit ends the whole process, including
        // any other activities still on the stack.
        if (exitRequested) {
            System.exit(0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Each new intent delivered to an existing instance is also routed to the deep link
        // handler.
        DeepLinkHandler.getInstance().handleIntent(intent);
    }

    protected static boolean defaultEnabled = true;

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume; isActivityResumed reports this flag.
        resumed = false;
        int flags = UiLibSettings.flags;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        synchronized (SyncLock.get()) {

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Moved to the top on each resume, so it is on the stack once; onStop pops it only while
        // it is on top, and onDestroy removes a remaining entry.
        activeActivities.remove(this);
        activeActivities.push(this);
        // App's current activity follows the most recently resumed one.
        App.get().setCurrentActivity(this);
        int flags = UiLibSettings.flags;
    }

    protected LifecycleSupport.AppStateTracker appStateTracker;

    @Override
    protected void onStart() {
        super.onStart();

        // GlobalAppMonitor is told of each start here and of each stop in onStop.
        GlobalAppMonitor.onActivityStarted(this);

        appStateTracker.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        GlobalAppMonitor.onActivityStopped(this);

        // Pops only when this activity is on top; if another activity was pushed later, this entry
        // stays until onResume moves it or onDestroy removes it.
        if (activeActivities.size() > 0) {
            if (activeActivities.peek() == this) {
                activeActivities.pop();
                App.get().setCurrentActivity(activeActivities.isEmpty() ? null : activeActivities.peek());
            }
        }

        // The tracker is stopped by clearing its active field directly rather than through a
        // method call.
        appStateTracker.active = false;
    }

    /**
     * Creates an InAppMessage DialogFragment. Override to return a subclass.
     */
    protected InAppMessageDialogFragment createInAppMessageFragment() {
        return new InAppMessageDialogFragment();
    }

    /**
     * finish leads to onDestroy, which sees exitRequested and calls System.exit(0).
     */
    public void finishAndExit() {
        exitRequested = true;
        finish();
    }

    /**
     * Show a dialog indicating that no network connection is available
     */
    protected void showNoNetworkDialog() {

        // Tapping Ok and cancelling both call finishAndExit, so the app ends either way; any
        // failure while building or showing the dialog is swallowed and nothing is shown.
        try {
            // Setup the alert dialog to show that no network is available
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Set dialog message
            builder.setMessage(getText(R.string.errorLoadingAppNoNetwork).toString());

            // Set negative button
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishAndExit();

                }
            });

            // Exit when the dialog is cancelled
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finishAndExit();
                }
            });

            // create alert dialog
            AlertDialog alertDialog = builder.create();

            // show alert dialog
            alertDialog.show();
        } catch (Throwable t) {

        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false reports the search request as not handled, so no search UI opens.
        return false;
    }

    protected boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Opens an issue in the default PDF reader.
     * @param issue
     */
    protected void openIssue(Issue issue) {

        // Non-PDF issues read their content item and store directory and then end in
        // IllegalStateException; only PDF issues reach the reader.
        if (!issue.isPdf()) {
            issue.getContentItem();
            App.get().getContentStore(issue).getDirectory();

            throw new IllegalStateException("HtmlReader not initialized!");
        }

        // Opens at page 0 without animation from the online content store; a null builder, for
        // example when the store holds neither the issue PDF nor PagesMap.json, means nothing is
        // opened.
        ActivityRouter.PdfReaderBuilder rb = buildPdfReader(issue, 0, false, false);
        if (rb != null) {
            rb.start();
        }
    }

    /**
     * Restarts a download from scratch: removes the issue from the download queue and saves the
     * queue, clears its stored content, reports the update to analytics if present, then starts a
     * new download. Any error is logged, not thrown.
     */
    protected void handleIssueUpdate(Issue issue) {
        try {
            App.get().getDownloadQueue().remove(issue);
            App.get().getDownloadQueue().save();
            App.get().getContentStore(issue).clear();

            if (Analytics.getInstance() != null) {
                Analytics.getInstance().onIssueUpdate(issue.getId());
            }

            App.get().startDownload(issue);

            // Local issues are told only after the new download has been started.
            if (issue instanceof LocalIssue) {
                ((LocalIssue)issue).onUpdateStarted();
            }

        }
        catch (Throwable t) {
            Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", t);
        }
    }

    /**
     * Returns true only when the update popup was shown, leaving the choice to the popup listener.
     * Offline the issue opens directly; with complete content the user is asked; otherwise the
     * redownload steps of handleIssueUpdate run, without the LocalIssue notice.
     */
    protected boolean showIssueUpdatePopup(Issue issue, Object arg) {

        currentFragment = null;
        try {
            if (!ConnectivityChecker.isOnline()) {
                openIssue(issue);
            } else if (App.get().getContentStore(issue).getState() == ContentStore.STATE_COMPLETE) {
                // If the popup is already showing, nothing happens, false is returned and the
                // earlier pending issue is kept.
                if (updatePopupDialog != null && !updatePopupDialog.isShowing()) {
                    pendingArgument = arg;
                    pendingIssue = issue;

                    updatePopupDialog.show();
                    return true;
                }
            } else {
                App.get().getDownloadQueue().remove(issue);
                App.get().getDownloadQueue().save();
                App.get().getContentStore(issue).clear();

                if (Analytics.getInstance() != null) {
                    Analytics.getInstance().onIssueUpdate(issue.getId());
                }

                App.get().startDownload(issue);
            }
        } catch (Throwable t) {
            Log.e(P4PActivity.class.getSimpleName(), "Error in default showIssueUpdatePopup", t);
        }

        return false;
    }

    /**
     * Show a message dialog box showing some info.
     * @param title Not shown
     * @param message The message text
     * @param url The url to open when the dialog is confirmed. Null or empty to just finish
     */
    protected void showMessageDialog(String title, String message, final String url) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Set dialog message
            builder.setMessage(message);

            // Set positive button
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (url != null && url.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // FLAG_ACTIVITY_NEW_TASK lets the browser start in its own task, since
                        // this activity finishes right after.
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        browserIntent.setData(Uri.parse(url));

                        startActivity(browserIntent);
                        finish();
                    } else if (url == null || url.length() == 0) {
                        finish();
                    }

                }
            });

            // Not cancelable, so the OK button is the only way to close it.
            builder.setCancelable(false);

            // create alert dialog
            AlertDialog alertDialog = builder.create();

            // show alert dialog
            alertDialog.show();
        } catch (Throwable t) {

        }
        // Set as soon as the dialog is shown, so the process exits when this activity is
        // destroyed, whether or not OK was pressed.
        exitRequested = true;
    }

    /**
     * Returns a configured reader builder, or null when the needed files are not in the issue's
     * content store; it chooses between a PDF named after the issue id and a page-per-download
     * directory with PagesMap.json.
     */
    public ActivityRouter.PdfReaderBuilder buildPdfReader(Issue issue, int pageIndex, boolean animated, boolean offline) {
        ContentItem ci = issue.getContentItem();

        // Preloading starts before any check, so it runs even when the method later returns null.
        ContentPreloader cpl = new ContentPreloader(ci.getPreloadItems());
        cpl.start();

        // An offline request whose offline page count is 0 has no pages to read, so no reader is
        // built.
        if (offline && ci.getReaderSettings().getOfflinePageCount() == 0) {
            return null;
        }

        ContentStore cs = offline ? App.get().getOfflineContentStore(issue) : App.get().getContentStore(issue);
        final boolean secureDownload = App.get().isSecureDownload();

        ActivityRouter.PdfReaderBuilder rb = null;
        boolean usePPD = false;

        // The page-per-download reader is used only when online, the issue and its reader settings
        // support it, the app config enables it, and PagesMap.json is in the store.
        if (!offline && issue.supportsPpd() && issue.getContentItem().getReaderSettings().isPpdEnabled() && AppConfig.ppdEnabled) {
            for (File f : cs.listFiles()) {
                if (f.getName().equals("PagesMap.json")) {
                    usePPD = true;
                    break;
                }
            }

            if (usePPD) {
                rb = ActivityRouter.createReader(this, cs.getDirectory());
                rb.getIntent().putExtra("ppdUrlTemplate", issue.getPpdUrlTemplate());
                if(issue.hasAkamaiUrl()) {
                    rb.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getAkamaiUrlTemplate());
                }
                rb.getIntent().putExtra("ppdSecureDownload", secureDownload);
            }
        }

        if (!usePPD) {
            boolean found = false;
            File[] files = cs.listFiles();
            // For example issue id 1234 looks for 1234.pdf. Files are checked in listing order, so
            // whichever of the PDF and PagesMap.json comes first decides the reader type.
            String name = Integer.toString(issue.getId()) + ".pdf";

            for (File f : files) {
                if (f.getName().equals(name)) {
                    found = true;
                    rb = ActivityRouter.createReader(this, f);
                    break;
                } else if (f.getName().equals("PagesMap.json")) {
                    found = true;
                    rb = ActivityRouter.createReader(this, cs.getDirectory());
                    rb.getIntent().putExtra("ppdUrlTemplate", issue.getPpdUrlTemplate());
                    if(issue.hasAkamaiUrl()) {
                        rb.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getAkamaiUrlTemplate());
                    }
                    rb.getIntent().putExtra("ppdSecureDownload", secureDownload);
                    break;
                }
            }

            if (!found) {
                return null;
            }
        }

        if(rb == null) {
            return null;
        }

        rb.setPageMode(issue.getContentItem().getReaderSettings().getPageMode());
        rb.setScrollMode(issue.getContentItem().getReaderSettings().getScrollMode());
        rb.setIssueInfo(issue.getIssueInfo());
        rb.setToolbarMode(issue.getContentItem().getReaderSettings().getToolbarMode());

        rb.setTrackingInfo(Analytics.buildTrackingInfo(issue.getGroupId(), issue.getId(), issue.getReleaseDate().getTime()));

        // -1 restores the last page saved in the cloud
        if (pageIndex == -1) {
            if (AppConfig.cloudEnabled) {
                int savedIndex = CloudManager.getInstance().getLastReadPage(issue.getId());

                // A negative saved index, or cloud being disabled, leaves the reader's default
                // start page.
                if (savedIndex >= 0) {
                    rb.setStartPageAnimated(savedIndex);
                }
            }
        } else if (pageIndex >= 0) {
            // Reached for pageIndex 0 or more; values below -1 set no start page at all.
            if (animated) {
                rb.setStartPageAnimated(pageIndex);
            } else {
                rb.setStartPage(pageIndex);
            }
        }

        if (offline) {
            // A positive count limits offline reading to that many pages, e.g. 5 gives five; 0
            // already returned null above, so a negative count here means all pages.
            int status = ci.getReaderSettings().getOfflinePageCount();
            if (status > 0) {
                rb.setOfflinePageCount(status);
            } else {
                rb.setOfflineAllPages();
            }
        }

        //set notificationtitle
        rb.setNotificationTitle(ci.getTitle() + " " + AppConfig.issueDateFormat.format(issue.getReleaseDate()));
        // Group, release time and issue id go into the intent as extras in addition to the
        // tracking info.
        rb.getIntent().putExtra("PDF_GROUP_ID", issue.getGroupId());
        rb.getIntent().putExtra("PDF_RELEASE_DATE", issue.getReleaseDate().getTime());
        rb.getIntent().putExtra("PDF_ISSUE_ID", issue.getId());

        // The template path is derived from the template id, not from the custom template object
        // itself.
        if (ci.getCustomTemplate() != null) {
            rb.getIntent().putExtra("pdfAVCustomTemplatePath", ActivityRouter.getCustomTemplateFile(ci.getTemplateId()).getAbsolutePath());
        }

        return rb;
    }

    public void runDelayed(final DelayedAction action, final int delay) {

        // The action gets this activity before the wait starts.
        action.setActivity(this);

        // A plain background thread sleeps for delay milliseconds and then posts the action to the
        // UI thread; an interrupt or any other failure drops the action silently. The thread holds
        // this activity until it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                    P4PActivity.this.runOnUiThread(action);
                } catch(Throwable t) {

                }
            }
        }).start();
    }

}
