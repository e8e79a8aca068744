/*
 * Robolectric tests of the dialogs P4PMainActivity shows after its start against the shared
 * backend. They cover the hello dialog with its hello, update and end-of-life tabs, the in-app
 * message pager, and the open-or-update choice for a stored issue that has a newer listed version.
 * Each test starts the activity, waits for the load, and then reads InAppMessageDialogFragment
 * instances from the support fragment manager by index. Hello is at 0, in-app messages at 1, and
 * re-shown hello dialogs are appended after them.
 */
package com.obnomex.p4p;

import static host.Launcher.idleUntil;
import static com.obnomex.p4p.P4PTestSupport.waitForLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.inappmsg.InAppMessageManager;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.purchase.SubscriptionPurchase;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Job 6: hello/update/end-of-life and in-app messages after the start, and the issue-update popup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class MessagesTest {

    @BeforeClass
    public static void backend() throws Exception {
        P4PTestSupport.backend();
    }

    /**
     * Started without an intent, so no issue is opened; the message dialogs are already present
     * when waitForLoad returns.
     */
    private static P4PMainActivity start() throws Exception {
        P4PMainActivity activity = Robolectric.buildActivity(P4PMainActivity.class).setup().get();
        waitForLoad();
        return activity;
    }

    /**
     * Keeps the fragment manager's order; tests index into this list, so an extra or missing
     * dialog shifts every index.
     */
    private static List<InAppMessageDialogFragment> dialogs(P4PMainActivity activity) {
        List<InAppMessageDialogFragment> list = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InAppMessageDialogFragment) {
                list.add((InAppMessageDialogFragment) f);
            }
        }
        return list;
    }

    @Test
    public void helloTabsShowFirstStartAndUpdateButNoEndOfLifeWithoutSubscription() throws Exception {
        // On a first start the hello dialog holds the welcome text, and without a subscription its
        // end-of-life button is GONE.
        InAppMessageDialogFragment hello = dialogs(start()).get(0);
        View v = hello.getView();

        assertTrue(App.get().firstStart);
        assertTrue(hello.getArguments().getString("helloMessageString").contains("Welcome"));
        assertEquals(View.GONE, v.findViewById(R.id.HelloMessageDialog_EOLButton).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.HelloMessageDialog_HelloWebView).getVisibility());

        // The update tab swaps the web views: update becomes VISIBLE and hello INVISIBLE, so hello
        // keeps its layout space.
        v.findViewById(R.id.HelloMessageDialog_UpdateButton).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.HelloMessageDialog_UpdateWebView).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.HelloMessageDialog_HelloWebView).getVisibility());
    }

    @Test
    public void endOfLifeShowsOnlyWithAnEntitledSubscription() throws Exception {
        P4PMainActivity activity = start();
        App app = App.get();
        // A purchase recorded for the device's account is not yet an entitlement, so the re-shown
        // hello dialog, third in the list, has no end-of-life text.
        app.getBilling().onPurchased(ConnectivityChecker.getInstance().getAccountId(), new SubscriptionPurchase("tageblatt-abo"));
        activity.layoutShowAllHelloMessages(null);
        // Idling the main looper lets the transaction that adds the re-shown dialog run before the
        // list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("bought but not entitled", null, dialogs(activity).get(2).getArguments().getString("eolMessageString"));

        // Once the product is among the session's entitlements, the fourth dialog carries the
        // end-of-life text.
        app.getSession().getEntitlements().ids.add("tageblatt-abo");
        activity.layoutShowAllHelloMessages(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialogs(activity).get(3).getArguments().getString("eolMessageString").contains("subscription ends"));
    }

    @Test
    public void inAppMessagesPageWithoutCouponsAndCountAsShown() throws Exception {
        // The second dialog pages through in-app messages; the coupon c1 is kept out, leaving two
        // pages.
        InAppMessageDialogFragment inapp = dialogs(start()).get(1);
        View v = inapp.getView();
        TextView count = v.findViewById(R.id.InAppMsgToolbarCountTxt);

        assertEquals("1 / 2", count.getText().toString());
        // The first message is HTML loaded into the web view as base64 data, so it is decoded
        // before its start is compared; the second is plain text in inAppMsgTxt.
        String html = shadowOf((WebView) v.findViewById(R.id.HelloMessageDialog_HelloWebView)).getLastLoadData().data;
        assertTrue(new String(Base64.decode(html, Base64.DEFAULT), StandardCharsets.UTF_8).startsWith("<h3>Summer offer</h3>"));
        v.findViewById(R.id.InAppMsgToolbarBtnRight).performClick();
        assertEquals("2 / 2", count.getText().toString());
        assertEquals("The archive now reaches back to 2020.", ((TextView) v.findViewById(R.id.inAppMsgTxt)).getText().toString());
        v.findViewById(R.id.InAppMsgToolbarBtnRight).performClick();
        assertEquals("no wrap-around", "2 / 2", count.getText().toString());

        // Showing a page marks its message as seen, so after paging through both only c1 is still
        // new.
        List<String> left = new ArrayList<>();
        for (com.obnomex.p4p.inappmsg.InappMessage m : InAppMessageManager.getInstance().getNewMessages()) {
            left.add(m.getId());
        }
        assertEquals("only the coupon was not shown", java.util.Collections.singletonList("c1"), left);
    }

    @Test
    public void updatePopupOpensTheStoredIssueOrUpdatesIt() throws Exception {
        P4PMainActivity activity = start();
        Issue issue = App.get().getSessionInfo().findIssue(1001);
        // A full download first, so the popup has a stored file to open.
        App.get().startDownload(issue);
        ContentStore store = App.get().getContentStore(issue);
        idleUntil(() -> store.getState() == ContentStore.STATE_COMPLETE);
        store.markComplete(0); // the stored copy is older than the listed version 1
        assertTrue(issue.isUpdateAvailable());

        // For an issue with an update, requestIssue shows a list dialog; OPTION_OPEN starts the
        // reader on the stored 1001.pdf without downloading again.
        App.get().requestIssue(issue);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(IssueUpdateOptionListener.OPTION_OPEN);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertNotNull(reader);
        assertTrue(reader.getStringExtra("PDF_FILE_PATH").endsWith("1001.pdf"));

        // OPTION_UPDATE downloads the issue again, after which the stored version matches the
        // listed one and no update is left.
        App.get().requestIssue(issue);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(IssueUpdateOptionListener.OPTION_UPDATE);
        idleUntil(() -> store.getState() == ContentStore.STATE_COMPLETE);
        assertFalse(issue.isUpdateAvailable());
    }
}
