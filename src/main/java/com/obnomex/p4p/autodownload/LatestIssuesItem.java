/*
 * Auto-download item that chooses the issues to fetch and builds the notifications shown while and
 * after they download. getPpds keeps every queued issue whose release date equals that of the
 * queue's first issue, so the queue's order decides which day counts; e.g. release dates A, A, B
 * give the first two issues.
 */
package com.obnomex.p4p.autodownload;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.Issue;

import de.tortano.epaper.android.uni.R;

import java.util.ArrayList;
import java.util.List;

/** The issues released on the newest release date of the offered issues (e.g. the day's editions). */
public class LatestIssuesItem extends AutoDownloadService.AutoDownloadItem {

    @Override
    public Issue[] getPpds(AppState appState) {
        List<Issue> issues = App.get().getIssueQueue().getIssues();
        List<Issue> latest = new ArrayList<>();
        for (Issue issue : issues) {
            if (issue.getReleaseDate().equals(issues.get(0).getReleaseDate())) {
                latest.add(issue);
            }
        }
        // An empty queue skips the loop, since get(0) is only reached inside it, and yields an
        // empty array.
        return latest.toArray(new Issue[0]);
    }

    @Override
    public NotificationCompat.Builder buildProgressNotification() {
        return new NotificationCompat.Builder(App.get(), "auto_download_channel_01")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(App.get().getString(R.string.autoDownloadProgressTitle))
                .setOnlyAlertOnce(true);
    }

    @Override
    public NotificationCompat.Builder buildDoneNotification(boolean allSuccess) {
        return new NotificationCompat.Builder(App.get(), "auto_download_channel_01")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(App.get().getString(allSuccess ? R.string.autoDownloadDoneTitle : R.string.autoDownloadFailedTitle));
    }
}
