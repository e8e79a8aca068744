/*
 * Drives the pdftest program's two screens under Robolectric against a test backend that is set up
 * once for the class. FileOpenerActivity started without a file shows no open button.
 * PdfTestActivity first has the app load its session, then downloads issue 1001 and waits until
 * its content store is complete. After that it opens the issue in the reader and checks the intent
 * extras, or shows a message without a URL, whose confirmation brings up the force-update check
 * results.
 */
package com.obnomex.pdftest;

import static host.Launcher.idleUntil;
import static com.obnomex.p4p.P4PTestSupport.waitForLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PTestSupport;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


/** The pdftest program: FileOpenerActivity without a file (job 2 runs in ReaderTest) and job 9 (PdfTestActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestAppTest {

    @BeforeClass
    public static void backend() throws Exception {
        // Run once for the whole class, before any activity or App call.
        P4PTestSupport.backend();
    }

    @Test
    public void fileOpenerWithoutAFileShowsNothing() {
        FileOpenerActivity activity = Robolectric.buildActivity(FileOpenerActivity.class).setup().get();
        // Without a file in the intent, the opener's layout has no open button.
        assertNull(activity.findViewById(R.id.openButton));
    }

    @Test
    public void testActivityOpensADownloadedIssueInTheReader() throws Exception {
        PdfTestActivity activity = Robolectric.buildActivity(PdfTestActivity.class).setup().get();
        App.get().load();
        // The session must be loaded before findIssue can find the issue.
        waitForLoad();
        Issue issue = App.get().getSessionInfo().findIssue(1001);
        App.get().startDownload(issue);
        // The reader is opened only once the content store reports a complete download.
        idleUntil(() -> App.get().getContentStore(issue).getState() == ContentStore.STATE_COMPLETE);

        // openReader returns true and starts the reader instead of opening it itself, so its
        // intent can be read from the shadow.
        assertTrue(activity.openReader(issue, 2, false, false, true));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        // Page 2 and the fifth argument show up as the start raw page extra and the landscape
        // half-zoom flag.
        assertEquals(2, reader.getIntExtra("PDF_START_RAW_PAGE_IDX", 0));
        assertTrue(reader.getBooleanExtra("pdfLandscapeZoom50", false));
    }

    @Test
    public void messageWithoutUrlShowsTheForceUpdateCheckResults() throws Exception {
        PdfTestActivity activity = Robolectric.buildActivity(PdfTestActivity.class).setup().get();
        App.get().load();
        waitForLoad();
        // A message without a URL; confirming it runs the force-update check instead of opening a
        // link.
        activity.showMessageDialog(null, "Please update", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the check finish and show its results dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ForceUpdateCheck test results", shadowOf(results).getTitle().toString());
        String text = shadowOf(results).getMessage().toString();
        // Passing the text as the assertion message prints the whole result when a check line is
        // missing.
        assertTrue(text, text.contains("installed version 6.7.4 (833)") && text.contains("minimum version 800: ok")
                && text.contains("latest version 900: update available"));
    }
}
