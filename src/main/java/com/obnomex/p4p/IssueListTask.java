/*
 * The first execute argument is the product id; with no argument, the whole list loads. The
 * progress indicator shows before the load and is hidden afterwards, whether or not the load
 * worked.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.p4p.model.ContentItem;
import com.obnomex.util.gui.ProgressController;

/**
 * Loads a content item's issue list for a product (the execute parameter) and hands the answer
 * to the callback on the main thread. A failed load is logged and reaches no callback.
 */
public class IssueListTask extends AsyncTask<String, Void, Backend.Response<Backend.IssueListData>> {

    public interface Callback {
        void onResult(Backend.Response<Backend.IssueListData> response);
    }

    protected final ContentItem item;
    protected final ProgressController progress;
    protected final Callback callback;

    /** progress, when not null, is shown while the list loads. */
    public IssueListTask(ContentItem item, ProgressController progress, Callback callback) {
        this.item = item;
        this.progress = progress;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (progress != null) {
            progress.showProgress();
        }
    }

    @Override
    protected Backend.Response<Backend.IssueListData> doInBackground(String... productIds) {
        try {
            // Only the first product id is used, and further arguments are ignored.
            return Backend.loadIssueList(item.getIssueListUrl(), productIds.length > 0 ? productIds[0] : null);
        } catch (Exception e) {
            Log.w("IssueListTask", "issue list " + item.getIssueListUrl() + " failed", e);
            // Null tells onPostExecute that the load failed.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Backend.Response<Backend.IssueListData> response) {
        if (progress != null) {
            progress.hideProgress();
        }
        // The callback never hears of a failure, so a caller that waits on it gets no answer.
        if (response != null) {
            callback.onResult(response);
        }
    }
}
