/*
 * onPreExecute shows the dialog on the main thread. The background step clears each issue's
 * content store obtained from App. onPostExecute then dismisses the dialog and posts the event
 * with no payload.
 */
package com.obnomex.p4p;

import android.app.Dialog;
import android.os.AsyncTask;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.Issue;

import java.util.Collection;

/**
 * Deletes the downloaded copies of issues in the background while the dialog shows, then posts
 * "evArchivDeleteTaskDone".
 */
public class IssueDeleteTask extends AsyncTask<Void, Void, Void> {

    protected final Collection<Issue> issues;
    protected final Dialog dialog;

    public IssueDeleteTask(Collection<Issue> issues, Dialog dialog) {
        this.issues = issues;
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for (Issue issue : issues) {
            App.get().getContentStore(issue).clear();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        dialog.dismiss();
        EventBus.post("evArchivDeleteTaskDone", null);
    }
}
