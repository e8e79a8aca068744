/*
 * Tests CloudManager against the backend that P4PTestSupport.backend sets up once for the class:
 * bookmark upload, syncing of the last page read, and export from the reader. Each test starts
 * P4PMainActivity with Robolectric and calls waitForLoad before using the library. It then reads
 * backend state over HTTP through Backend, keyed by the account id from ConnectivityChecker. A
 * page saved remotely becomes visible only after refresh, and a local save reaches the backend
 * only after flush; both are awaited with idleUntil.
 */
package com.obnomex.p4p;

import static host.Launcher.idleUntil;
import static com.obnomex.p4p.P4PTestSupport.waitForLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.Readers;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

/** Job 3, the library's side: bookmarks and the last page read live in the backend's cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class CloudSyncTest {

    @BeforeClass
    public static void backend() throws Exception {
        P4PTestSupport.backend();
    }

    private static String account() {
        // Backend cloud queries are keyed by this id, so the checks read the same account the app
        // uses.
        return ConnectivityChecker.getInstance().getAccountId();
    }

    @Test
    public void bookmarkUploadIsKeptByTheBackendAndMarksThePage() throws Exception {
        Robolectric.buildActivity(P4PMainActivity.class).setup();
        waitForLoad();
        AtomicInteger updates = new AtomicInteger();
        // The listener returns true, so it stays subscribed and counts every evBookmarksUpdated.
        EventBus.subscribe("evBookmarksUpdated", (name, payload) -> updates.incrementAndGet() > 0);
        CloudManager cloud = CloudManager.getInstance();
        // A blank 30 × 42 bitmap serves as the page image; its content is never checked.
        Bitmap page = Bitmap.createBitmap(30, 42, Bitmap.Config.ARGB_8888);

        assertFalse(cloud.isBookmarked(1001, 2));
        // A successful upload returns true and marks page 2 of issue 1001 at once. The backend's
        // first bookmark is page 2.
        assertTrue(cloud.upload(CloudManager.getRequestBuilder().createUpload(page, 1001, "tageblatt", "token", 2)));
        assertTrue(cloud.isBookmarked(1001, 2));
        assertEquals(2, Backend.getJson(Backend.url("cloud/bookmarks?account=" + account()))
                .getJSONArray("bookmarks").getJSONObject(0).getInt("page"));
        idleUntil(() -> updates.get() > 0);
    }

    @Test
    public void lastPageReadElsewhereOpensTheReaderThere() throws Exception {
        P4PMainActivity activity = Robolectric.buildActivity(P4PMainActivity.class).setup().get();
        waitForLoad();
        Issue issue = App.get().getSessionInfo().findIssue(1001);
        App.get().startDownload(issue);
        idleUntil(() -> App.get().getContentStore(issue).getState() == ContentStore.STATE_COMPLETE);

        // Page 3 saved by another device of the account, then read back.
        Backend.post(Backend.url("cloud/pages?account=" + account() + "&issue=1001&page=3"), new byte[0], "text/plain");
        // refresh pulls the page stored for the account, and the test waits until CloudManager
        // reports page 3 for issue 1001.
        CloudManager.getInstance().refresh();
        idleUntil(() -> CloudManager.getInstance().getLastReadPage(1001) == 3);

        // With page index -1, the reader intent starts at the page from the cloud, 3, and the
        // start is animated.
        Intent reader = activity.buildPdfReader(issue, -1, false, false).getIntent();
        assertEquals(3, reader.getIntExtra("PDF_START_RAW_PAGE_IDX", 0));
        assertTrue(reader.getBooleanExtra("pdfStartAnimated", false));

        // savePage only records the page locally; flush sends it. The loop polls until the
        // backend's entry for "1001" is 1 and counts read errors as not yet.
        CloudManager.getInstance().savePage(1001, 1);
        CloudManager.getInstance().flush();
        idleUntil(() -> {
            try {
                return Backend.getJson(Backend.url("cloud/pages?account=" + account())).getInt("1001") == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static boolean said(int message) {
        // True only when an alert dialog exists and its message equals the text of the given
        // string resource. With no dialog it returns false instead of throwing.
        return ShadowAlertDialog.getLatestAlertDialog() != null && App.get().getString(message)
                .equals(String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void readerExportWithCloudBookmarksFindsNoPageFileToExport() throws Exception {
        P4PMainActivity activity = Robolectric.buildActivity(P4PMainActivity.class).setup().get();
        waitForLoad();
        Issue issue = App.get().getSessionInfo().findIssue(1001);
        App.get().startDownload(issue);
        idleUntil(() -> App.get().getContentStore(issue).getState() == ContentStore.STATE_COMPLETE);
        PdfReaderActivity reader = Readers.open(activity.buildPdfReader(issue, 0, false, false).getIntent());
        reader.showOverlay();
        // In the reader opened at page 0, the overlay's bookmark button must report
        // pdf_bookmark_added.
        reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        idleUntil(() -> said(R.string.pdf_bookmark_added));

        reader.findViewById(R.id.pdfOverlayExportBtn).performClick();
        // Export with cloud bookmarks ends in pdf_export_failed, since there is no page file to
        // export.
        idleUntil(() -> said(R.string.pdf_export_failed));
        reader.closeReader();
    }
}
