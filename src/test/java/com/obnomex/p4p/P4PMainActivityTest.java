/*
 * Robolectric tests of P4PMainActivity's start against the shared backend. The session and the
 * separately loaded archive list are combined into four issues in a fixed order, with 1002 as the
 * latest. The backend's config switch is applied, and two message dialogs appear. A second test
 * takes the activity through repeated pause and resume, then destroys it and checks that App no
 * longer reports it as current.
 */
package com.obnomex.p4p;

import static host.Launcher.idleUntil;
import static com.obnomex.p4p.P4PTestSupport.waitForLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.model.Issue;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.uilib.InAppMessageDialogFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1: the app's start loads config, session and issue list from the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class P4PMainActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        P4PTestSupport.backend();
    }

    @Test
    public void startLoadsSessionAndIssueListSortsIssuesAndShowsNewMessages() throws Exception {
        P4PMainActivity activity = Robolectric.buildActivity(P4PMainActivity.class).setup().get();
        waitForLoad();
        // The archive list (issue 1000) arrives after the session, through PdfTestApp's IssueListTask.
        idleUntil(() -> App.get().getSessionInfo().getIssues().size() == 4);

        List<Integer> ids = new ArrayList<>();
        for (Issue issue : App.get().getSessionInfo().getIssues()) {
            ids.add(issue.getId());
        }
        // The sorted list puts 1002 first and the archive issue 1000 last, and 1002 is also the
        // latest issue.
        assertEquals(Arrays.asList(1002, 1001, 1003, 1000), ids);
        assertEquals(1002, App.get().getSessionInfo().getLatestIssue().getId());
        assertTrue("config switch from the backend", AppConfig.cloudEnabled);

        int messageDialogs = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InAppMessageDialogFragment) {
                messageDialogs++;
            }
        }
        // One dialog for the hello messages and one for the in-app messages.
        assertEquals("hello messages and in-app messages", 2, messageDialogs);
    }

    @Test
    public void activityResumedSeveralTimesIsNoLongerCurrentOnceStopped() throws Exception {
        ActivityController<P4PMainActivity> controller = Robolectric.buildActivity(P4PMainActivity.class).setup();
        waitForLoad();
        // Repeated resumes must not leave the activity registered: after stop and destroy,
        // getCurrentActivity returns another object or null.
        controller.pause().resume().pause().resume(); // e.g. permission prompts over it
        controller.pause().stop().destroy();
        assertNotSame(controller.get(), App.get().getCurrentActivity());
    }
}
