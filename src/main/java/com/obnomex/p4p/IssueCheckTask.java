/*
 * In the background, goes over every content item that has an issue list URL. It fetches each list
 * without a product filter and keeps it only if at least one issue id is missing from the session.
 * Back on the main thread, each kept list goes to App.processIssueList with false. A failing list
 * is logged and skipped, so one bad URL does not stop the others.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.ContentItem;

import org.json.JSONArray;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks the content items' issue lists for issues the session does not know yet and hands each
 * list that has some to App.processIssueList.
 */
public class IssueCheckTask extends BackgroundTask {

    protected final SessionInfo sessionInfo;

    public IssueCheckTask(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    @Override
    protected Object runInBackground() {
        // Keyed by list URL in item order, so two items with the same URL leave a single entry.
        Map<String, Backend.IssueListData> lists = new LinkedHashMap<>();
        for (ContentItem item : sessionInfo.getContent().getContentItems()) {
            if (item.getIssueListUrl() == null) {
                continue;
            }
            try {
                Backend.IssueListData data = Backend.loadIssueList(item.getIssueListUrl(), null).data;
                JSONArray issues = data.issues;
                // A null issues array adds nothing.
                for (int i = 0; issues != null && i < issues.length(); i++) {
                    if (sessionInfo.findIssue(issues.getJSONObject(i).getInt("id")) == null) {
                        lists.put(item.getIssueListUrl(), data);
                        // One unknown id is enough to keep the list, so the remaining ids are not
                        // checked.
                        break;
                    }
                }
            } catch (Exception e) {
                Log.w("IssueCheckTask", "issue check of " + item.getIssueListUrl() + " failed", e);
            }
        }
        return lists;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        for (Map.Entry<String, Backend.IssueListData> e : ((Map<String, Backend.IssueListData>) result).entrySet()) {
            App.get().processIssueList(e.getKey(), e.getValue(), false);
        }
    }
}
