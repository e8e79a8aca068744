/*
 * Robolectric tests of AutoDownloadService and its LatestIssuesItem. After the app's load a
 * service start is requested, the item downloads issues, and a single notification shows progress
 * and then a done or failed title. Tests build the service by hand and sometimes override getPpds
 * to pick issues or to throw. The item is added to runningItems so the service tracks it until it
 * ends. notifyProgress is also called directly with per-issue progress arrays to check the sums
 * behind the progress bar.
 */
package com.obnomex.p4p.autodownload;

import static host.Launcher.idleUntil;
import static com.obnomex.p4p.P4PTestSupport.waitForLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PMainActivity;
import com.obnomex.p4p.P4PTestSupport;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Job 7: the issues the app queues download in the background with a progress and a done notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class AutoDownloadServiceTest {

    @BeforeClass
    public static void backend() throws Exception {
        P4PTestSupport.backend();
    }

    /**
     * Progress, done and failed all use this one notification id, so reading it gives the latest
     * state.
     */
    private static Notification shown() {
        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(124);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void queuedLatestIssuesDownloadThenDoneNotificationTellsOfTheRefusedOne() throws Exception {
        // The load requests the service through startService, which Robolectric only records, so
        // the test builds the service from that intent and runs its start command itself.
        Robolectric.buildActivity(P4PMainActivity.class).setup();
        waitForLoad();
        Intent started = shadowOf(App.get()).getNextStartedService();
        assertEquals(AutoDownloadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AutoDownloadService.class, started).create().startCommand(0, 1);

        Issue free = App.get().getSessionInfo().findIssue(1001);
        // The failed title is expected although 1001 completes, because 1002 needs a subscription
        // and is refused.
        idleUntil(() -> shown() != null && title(shown()).equals(App.get().getString(R.string.autoDownloadFailedTitle)));
        assertEquals(ContentStore.STATE_COMPLETE, App.get().getContentStore(free).getState());
        assertEquals("issue 1002 needs a subscription", ContentStore.STATE_NONE,
                App.get().getContentStore(App.get().getSessionInfo().findIssue(1002)).getState());
    }

    @Test
    public void zipIssueReadyFirstStillLetsTheDaysPageByPageIssueLoad() throws Exception {
        Robolectric.buildActivity(P4PMainActivity.class).setup();
        waitForLoad();
        Issue zip = App.get().getSessionInfo().findIssue(1001), ppd = App.get().getSessionInfo().findIssue(1003);
        AutoDownloadService svc = Robolectric.buildService(AutoDownloadService.class).create().get();
        // getPpds is overridden to return one zip issue and one page-by-page issue.
        LatestIssuesItem item = new LatestIssuesItem() {
            @Override
            public Issue[] getPpds(AppState appState) {
                return new Issue[]{zip, ppd};
            }
        };
        item.start(svc, App.get().getAppState());
        svc.runningItems.add(item); // as the service's own start does: it stays active until the item is done
        while (App.get().getContentStore(zip).getState() != ContentStore.STATE_COMPLETE) Thread.sleep(10);
        EventBus.post("evZipDirReady", App.get().getDocument(zip)); // the zip issue's zip is told first

        // The store is polled with sleeps, without idling the looper, and the zip's ready event is
        // then posted by hand; the done title shows that 1003 still loaded after that early event.
        idleUntil(() -> shown() != null && title(shown()).equals(App.get().getString(R.string.autoDownloadDoneTitle)));
    }

    @Test
    public void itemWhoseIssuesCannotBeFetchedEndsAsFailed() throws Exception {
        Robolectric.buildActivity(P4PMainActivity.class).setup();
        waitForLoad();
        AutoDownloadService svc = Robolectric.buildService(AutoDownloadService.class).create().get();
        LatestIssuesItem item = new LatestIssuesItem() {
            @Override
            public Issue[] getPpds(AppState appState) {
                // Throwing from getPpds makes the item fail; it was added to runningItems first so
                // its removal can be awaited, and the failed title follows.
                throw new IllegalStateException("no issue list");
            }
        };
        svc.runningItems.add(item);
        item.start(svc, App.get().getAppState());

        idleUntil(() -> !svc.runningItems.contains(item));
        assertEquals(App.get().getString(R.string.autoDownloadFailedTitle), title(shown()));
    }

    @Test
    public void progressCountsFailedIssuesAsFinished() {
        AutoDownloadService svc = Robolectric.buildService(AutoDownloadService.class).create().get();
        LatestIssuesItem item = new LatestIssuesItem();

        // Each entry is one issue's progress out of 1000, and -1 marks a failed issue, counted as
        // finished: max 3 × 1000 = 3000, progress 1000 + 1000 + 400 = 2400. False means not all
        // done, so the progress title stays.
        assertFalse(AutoDownloadService.notifyProgress(svc, item, new int[]{1000, -1, 400}));
        assertEquals(3000, shown().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(2400, shown().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(App.get().getString(R.string.autoDownloadProgressTitle), title(shown()));

        // With every entry at 1000 it returns true and switches to the done title.
        assertTrue(AutoDownloadService.notifyProgress(svc, item, new int[]{1000, 1000}));
        assertEquals(App.get().getString(R.string.autoDownloadDoneTitle), title(shown()));
    }

    @Test
    public void disableActionStopsTheService() {
        ServiceController<AutoDownloadService> controller = Robolectric.buildService(AutoDownloadService.class).create();
        // The DISABLE action makes the service stop itself, which Robolectric records as stopped
        // by self.
        controller.withIntent(new Intent("com.obnomex.p4p.AutoDownloadService.DISABLE")).startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
