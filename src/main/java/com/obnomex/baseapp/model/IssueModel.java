/*
 * Keeps two issue lists, current and archive, and replaces both together when a reload finishes.
 * getInstance creates the singleton lazily, subscribes it to reload on "evAppInitDone" and
 * "evArchivDeleteTaskDone", and reloads at once when the app state's last update is zero or more.
 * reload fetches each content item's issue list on the app executor and requests the covers. In
 * the task's completion step it builds the current list from the items' own issues that are not in
 * the archive. Readers get copies made under the model's lock, so a list they hold does not change
 * with a later reload.
 */
package com.obnomex.baseapp.model;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Backend;
import com.obnomex.p4p.BackgroundTask;
import com.obnomex.p4p.ContentPreloader;
import com.obnomex.p4p.model.ContentItem;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.storage.content.ContentStore;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's issue catalogue over the session's issues: the current issues (its content items'), the
 * archive issues (those of the content items' issue lists), the downloaded ones. It loads when
 * the app's session is loaded ("evAppInitDone"), after downloads were deleted
 * ("evArchivDeleteTaskDone") and on reload, posting "evModelLoadingStarted"
 * and "evModelLoadingFinished" with itself. Lists are newest first (Issue.SORT_ORDER). The issues'
 * covers are fetched into ContentPreloader's cache on the way.
 */
public class IssueModel {

    /** The access tags of an issue that BaseApp's filter lets through. */
    public static String[] accessTags = {"epaper"};

    /**
     * Created and subscribed to events only in getInstance; an IssueModel built any other way does
     * not reload on those events.
     */
    private static IssueModel instance;

    /**
     * Only ever replaced as a whole by reload, never changed in place, so the copies handed out
     * stay consistent.
     */
    protected List<Issue> issues = new ArrayList<>();
    protected List<Issue> archiveIssues = new ArrayList<>();
    /**
     * Read without the lock by isLoaded; false from the start of a reload until its lists are
     * swapped in.
     */
    protected volatile boolean loaded;

    public static synchronized IssueModel getInstance() {
        if (instance == null) {
            instance = new IssueModel();
            EventListener reloader = new EventListener() {
                @Override
                public boolean onEvent(String name, Object payload) {
                    instance.reload(true);
                    return true;
                }
            };
            EventBus.subscribe("evAppInitDone", reloader);
            EventBus.subscribe("evArchivDeleteTaskDone", reloader);
            if (App.get().getAppState().getLastUpdate() >= 0) {
                instance.reload(true);
            }
        }
        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public synchronized List<Issue> getIssues() {
        return new ArrayList<>(issues);
    }

    public synchronized List<Issue> getArchiveIssues() {
        return new ArrayList<>(archiveIssues);
    }

    /** Current and archive issues whose download is complete. */
    public synchronized List<Issue> getDownloadedIssues() {
        List<Issue> downloaded = new ArrayList<>();
        // Current issues come first, then archive ones, each in its list's order. reload keeps
        // archive ids out of the current list, so no issue is counted twice.
        for (List<Issue> list : new List[]{issues, archiveIssues}) {
            for (Issue issue : list) {
                // The state is read from each issue's content store on every call, so the result
                // reflects deletions made since the last reload.
                if (App.get().getContentStore(issue).getState() == ContentStore.STATE_COMPLETE) {
                    downloaded.add(issue);
                }
            }
        }
        return downloaded;
    }

    /** An issue of the main publication: the group of the first content item's first issue. */
    public boolean isMainIssue(Issue issue) {
        // Only the first content item that has issues decides the main group; with no such item,
        // or an issue in the null group, the result is false.
        for (ContentItem item : App.get().getSessionInfo().getContent().getContentItems()) {
            if (!item.getIssues().isEmpty()) {
                String main = item.getIssues().get(0).getGroupId();
                return main != null && main.equals(issue.getGroupId());
            }
        }
        return false;
    }

    /** The current or archive issue with this id; null when none is listed. */
    public synchronized Issue findIssue(int id) {
        for (List<Issue> list : new List[]{issues, archiveIssues}) {
            for (Issue issue : list) {
                // The first match wins, and current issues are searched before archive ones.
                if (issue.getId() == id) {
                    return issue;
                }
            }
        }
        return null;
    }

    /** The catalogue's current copies of the given issues; those no longer listed are left out. */
    public synchronized List<Issue> refreshIssues(List<Issue> old) {
        List<Issue> refreshed = new ArrayList<>();
        // Keeps the order of old and drops issues the catalogue no longer lists; an issue that
        // occurs twice in old appears twice.
        for (Issue o : old) {
            Issue issue = findIssue(o.getId());
            if (issue != null) {
                refreshed.add(issue);
            }
        }
        return refreshed;
    }

    /** Whether the app shows the issue: one with a date that the app allows. */
    public boolean isAvailable(Issue issue) {
        return issue.getReleaseDate() != null && App.get().isIssueAllowed(issue);
    }

    /**
     * Takes the content items' issues and loads their issue lists (the archive) in the
     * background; a list that fails to load is left out.
     */
    public void reload(boolean force) {
        // Cleared before the task starts, so isLoaded reports false while the lists may still be
        // replaced. A second reload while one is running starts another task, and whichever
        // finishes last sets the lists.
        loaded = false;
        EventBus.post("evModelLoadingStarted", this);
        // Copies the items on the calling thread so the background work and the completion step
        // use the same snapshot.
        final List<ContentItem> items = new ArrayList<>(App.get().getSessionInfo().getContent().getContentItems());
        new BackgroundTask() {
            @Override
            protected Object runInBackground() {
                List<Issue> archive = new ArrayList<>();
                for (ContentItem item : items) {
                    if (item.getIssueListUrl() == null) {
                        continue;
                    }
                    try {
                        // Each item's list fails on its own: the exception is logged and the other
                        // items still load. Issues parsed before the failure stay in the archive.
                        JSONArray list = Backend.loadIssueList(item.getIssueListUrl(), null).data.issues;
                        for (int i = 0; list != null && i < list.length(); i++) {
                            archive.add(Issue.fromJson(list.getJSONObject(i), item));
                        }
                    } catch (Exception e) {
                        Log.w("IssueModel", "issue list " + item.getIssueListUrl() + " not loaded", e);
                    }
                }
                List<Issue> all = new ArrayList<>(archive);
                for (ContentItem item : items) {
                    all.addAll(item.getIssues());
                }
                // Requests the covers of both archive and current issues in the background; issues
                // without a cover URL are skipped.
                for (Issue issue : all) {
                    if (issue.getCoverUrl() != null) {
                        ContentPreloader.load(issue.getCoverUrl());
                    }
                }
                // Only the archive is passed on; the current issues are rebuilt from the items in
                // onPostExecute.
                return archive;
            }

            @Override
            protected void onPostExecute(Object result) {
                List<Issue> archive = (List<Issue>) result;
                List<Issue> current = new ArrayList<>();
                for (ContentItem item : items) {
                    for (Issue issue : item.getIssues()) {
                        boolean inArchive = false;
                        // An item issue whose id is also in the archive is left out of current.
                        // For example, item issue 7 with archive issues 5 and 7 ends up only in
                        // the archive. Unavailable issues are also dropped, while archive issues
                        // get no such filter.
                        for (Issue a : archive) {
                            inArchive |= a.getId() == issue.getId();
                        }
                        if (!inArchive && isAvailable(issue)) {
                            current.add(issue);
                        }
                    }
                }
                // Sorted outside the lock; both lists are then swapped in one synchronized block,
                // so readers never see a new current list paired with an old archive.
                Collections.sort(current, Issue.SORT_ORDER);
                Collections.sort(archive, Issue.SORT_ORDER);
                synchronized (IssueModel.this) {
                    issues = current;
                    archiveIssues = archive;
                }
                // Set after the swap, so a reader that sees true gets the new lists.
                loaded = true;
                EventBus.post("evModelLoadingFinished", IssueModel.this);
            }
        }.executeOnExecutor(App.getExecutor());
    }
}
