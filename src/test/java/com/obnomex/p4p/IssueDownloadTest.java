package com.obnomex.p4p;

import static host.Launcher.idleUntil;
import static com.obnomex.p4p.P4PTestSupport.waitForLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pdf.ActivityRouter;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.util.download.zipdir.ZipDirDoc;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 5: issues from the backend are downloaded (zip or page by page) and opened; access is checked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class IssueDownloadTest {

    /**
     * Runs before any app is created in this class, so the pdftest app reads the server URL that
     * P4PTestSupport.backend puts in the p4p.server property.
     */
    @BeforeClass
    public static void backend() throws Exception {
        P4PTestSupport.backend();
    }

    /** Starts the main activity with a link to the issue and waits for the app's load. */
    private static P4PMainActivity openLink(int issueId) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("p4p://issue/" + issueId));
        P4PMainActivity activity = Robolectric.buildActivity(P4PMainActivity.class, link).setup().get();
        // setup() only drives the lifecycle, and config, session and issue list arrive later, so
        // the test blocks here until the app state reports a finished load.
        waitForLoad();
        return activity;
    }

    /**
     * Each poll takes one started intent and keeps it only if it targets PdfReaderActivity, so
     * other started activities are consumed and dropped; the first reader intent found is
     * returned.
     */
    private static Intent waitForReader(P4PMainActivity activity) throws Exception {
        // A list instead of a plain local, because the lambda can only capture effectively final
        // variables yet must hand the intent out.
        List<Intent> started = new ArrayList<>();
        idleUntil(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(PdfReaderActivity.class.getName())) {
                started.add(next);
            }
            return !started.isEmpty();
        });
        return started.get(0);
    }

    @Test
    public void zipIssueDownloadsWithProgressAndOpens() throws Exception {
        List<Integer> progress = new ArrayList<>();
        // Subscribed before the link is opened so no progress event of the download is missed;
        // each payload's progress is read on a scale of 1000, so the event at completion must read
        // 1000.
        EventBus.subscribe(Issue.docId(1001), (name, payload) -> {
            progress.add(((ZipDirDoc) payload).getProgress(1000));
            return true;
        });
        P4PMainActivity activity = openLink(1001);
        Intent reader = waitForReader(activity);

        File pdf = new File(reader.getStringExtra("PDF_FILE_PATH"));
        assertEquals("1001.pdf", pdf.getName());
        assertTrue(pdf.isFile());
        assertTrue("a progress event before the one of completion", progress.size() >= 2);
        assertEquals(1000, (int) progress.get(progress.size() - 1));
        assertEquals(1001, reader.getIntExtra("PDF_ISSUE_ID", 0));
        // Once the issue is done the download queue must hold no ids.
        assertTrue(App.get().getDownloadQueue().getIds().isEmpty());
    }

    @Test
    public void pagePerDownloadIssueOpensItsDirectory() throws Exception {
        P4PMainActivity activity = openLink(1003);
        Intent reader = waitForReader(activity);

        // For a page-per-download issue the path is a directory holding PagesMap.json, not a PDF,
        // and pages are addressed later through the template's %d placeholder.
        File dir = new File(reader.getStringExtra("PDF_FILE_PATH"));
        assertTrue(new File(dir, "PagesMap.json").isFile());
        assertTrue(reader.getStringExtra("ppdUrlTemplate").endsWith("ppd/1003/%d.pdf"));
        assertTrue(reader.getBooleanExtra("ppdSecureDownload", false));
    }

    @Test
    public void linkToAnIssueOfAnIssueListOpensItOnceTheListHasLoaded() throws Exception {
        // Issue 1000 is only in the archive list that loads after the session, so the link must
        // wait for that list instead of giving up when the session lacks the issue.
        assertEquals(1000, waitForReader(openLink(1000)).getIntExtra("PDF_ISSUE_ID", 0));
    }

    @Test
    public void issueWithoutAccessIsRefused() throws Exception {
        // 1002 is not free and no entitlement is granted yet, so the link ends in an alert.
        P4PMainActivity activity = openLink(1002);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(App.get().getString(R.string.p4p_issue_no_access),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Issue paid = App.get().getSessionInfo().findIssue(1002);
        // A direct download is refused too: false is returned, the content store stays in
        // STATE_NONE and no reader activity is started.
        assertFalse(App.get().startDownload(paid));
        assertEquals(ContentStore.STATE_NONE, App.get().getContentStore(paid).getState());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void accessIsFreeOrEntitledByAppIdOrProduct() throws Exception {
        // Id 0 only serves to get the session loaded; the rest works on AccessManager directly.
        openLink(0);
        AccessManager access = App.get().getAccessManager();
        Issue free = App.get().getSessionInfo().findIssue(1001);
        Issue paid = App.get().getSessionInfo().findIssue(1002);
        assertTrue(access.hasAccess(free));
        assertFalse(access.hasAccess(paid));

        // The live session's entitlement ids are changed in place and hasAccess reflects each
        // change: the app id entry grants access, and after clearing, the content item's product
        // id does.
        App.get().getSession().getEntitlements().ids.add("free-P4PDemoAndroid");
        assertTrue("PdfTestApp's app id", access.hasAccess(paid));
        App.get().getSession().getEntitlements().ids.clear();
        App.get().getSession().getEntitlements().ids.add("tageblatt-abo");
        assertTrue("the content item's product", access.hasAccess(paid));
    }

    @Test
    public void readerBuilderFollowsOfflineLimitStoreFilesAndCloudPage() throws Exception {
        P4PMainActivity activity = openLink(1001);
        waitForReader(activity);
        Issue issue = App.get().getSessionInfo().findIssue(1001);

        // With the last flag true, the intent carries the offline page count from the reader
        // settings.
        Intent offline = activity.buildPdfReader(issue, 0, false, true).getIntent();
        assertEquals("reader settings allow 2 pages offline", 2, offline.getIntExtra("pdfOfflinePageCount", 0));

        // Clearing the store removes the downloaded file, so the builder returns null; for 1003,
        // never downloaded, it returns null as well.
        App.get().getContentStore(issue).clear();
        assertNull("no file in the store", activity.buildPdfReader(issue, 0, false, false));

        Issue ppd = App.get().getSessionInfo().findIssue(1003);
        assertNull("not downloaded", activity.buildPdfReader(ppd, 0, false, false));
    }
}
