/*
 * fromJson parses the session answer. Each content entry becomes a ContentItem, and its issues are
 * also collected, in content order, into one flat list that findIssue searches. Update info and
 * in-app purchase commands are optional. The issue list and the latest issue can be replaced later
 * through setters, while the content and command lists stay the ones built here.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.ContentItem;
import com.obnomex.p4p.model.Issue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** What the backend's session answer holds about the app: content, issues and update info. */
public class SessionInfo {

    /** The app's publications. */
    public static class Content {
        protected final List<ContentItem> contentItems = new ArrayList<>();

        public List<ContentItem> getContentItems() {
            return contentItems;
        }
    }

    /** App versions the backend asks for (version codes), and its text and store link for an update. */
    public static class UpdateInfo {
        public final int minVersionCode;
        public final int latestVersionCode;
        public final String title;
        public final String message;
        public final String url;

        public UpdateInfo(int minVersionCode, int latestVersionCode, String title, String message, String url) {
            this.minVersionCode = minVersionCode;
            this.latestVersionCode = latestVersionCode;
            this.title = title;
            this.message = message;
            this.url = url;
        }
    }

    protected final Content content = new Content();
    /**
     * A Vector, so each single call on it is synchronized. setIssues swaps the whole list rather
     * than editing it.
     */
    protected Vector<Issue> issues = new Vector<>();
    protected Issue latestIssue;
    protected UpdateInfo updateInfo;
    protected final List<Backend.IapCommand> iapCommands = new ArrayList<>();

    public static SessionInfo fromJson(JSONObject o) throws Exception {
        SessionInfo info = new SessionInfo();
        JSONArray items = o.optJSONArray("content");
        for (int i = 0; items != null && i < items.length(); i++) {
            // getJSONObject throws on an entry that is not an object, and then the whole parse
            // fails.
            ContentItem item = ContentItem.fromJson(items.getJSONObject(i));
            info.content.contentItems.add(item);
            info.issues.addAll(item.getIssues());
        }
        JSONObject u = o.optJSONObject("updateInfo");
        if (u != null) {
            // Missing version codes read as 0, and missing title, message and url read as null.
            info.updateInfo = new UpdateInfo(u.optInt("minVersionCode", 0), u.optInt("latestVersionCode", 0),
                    Backend.string(u, "title"), Backend.string(u, "message"), Backend.string(u, "url"));
        }
        JSONArray commands = o.optJSONArray("iapCommands");
        for (int i = 0; commands != null && i < commands.length(); i++) {
            // An entry without "command" throws, so fromJson fails as a whole.
            info.iapCommands.add(new Backend.IapCommand(commands.getJSONObject(i).getString("command")));
        }
        return info;
    }

    public Content getContent() {
        return content;
    }

    public Vector<Issue> getIssues() {
        // The live Vector, so callers that change it change this session's list.
        return issues;
    }

    public void setIssues(Vector<Issue> issues) {
        this.issues = issues;
    }

    public Issue getLatestIssue() {
        return latestIssue;
    }

    public void setLatestIssue(Issue issue) {
        this.latestIssue = issue;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public List<Backend.IapCommand> getIapCommands() {
        return iapCommands;
    }

    /**
     * A linear search that returns the first issue with this id, or null when there is none.
     * IssueCheckTask relies on null to spot a new issue.
     */
    public Issue findIssue(int id) {
        for (Issue issue : issues) {
            if (issue.getId() == id) {
                return issue;
            }
        }
        return null;
    }
}
