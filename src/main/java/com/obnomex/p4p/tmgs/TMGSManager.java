/*
 * A process-wide singleton that builds backend URLs from a path and a filter and runs each request
 * on one daemon thread. request routes every JSON answer. An answer with a "topics" array goes to
 * onTopics, which replaces the topic list and the shown topic. Any other answer updates the
 * bookmark content items when it has "items" and is posted as one QueryResult. Callers read the
 * topics, the shown topic and the bookmark items through the getters after the matching event.
 * Failures are only logged, so no event follows a failed request.
 */
package com.obnomex.p4p.tmgs;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Backend;
import com.obnomex.p4p.ConnectivityChecker;
import com.obnomex.p4p.model.ContentItem;
import com.obnomex.p4p.model.Issue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The search, topic monitor and bookmarks service of the TMGS screens, on the app's backend
 * ("tmgs/search", "tmgs/topics", "tmgs/bookmarks" with the account and the filter). Requests run
 * in the background; the answers are posted as "EV_QUERY_RESULT_SET_UPDATED" (the hits of a
 * search, the bookmarks: a QueryResult), "EV_TOPIC_FOLDERS_UPDATED" (the topics changed; payload
 * the topic to show, or null) and "EV_TOPIC_FOLDERS_STATE_CHANGED" (another topic chosen).
 */
public class TMGSManager {

    private static TMGSManager instance;
    /** One request at a time, so the answers come in the order of the requests (a late list can't undo a delete). */
    private final Executor requests = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TMGSManager");
        t.setDaemon(true);
        return t;
    });

    /**
     * onTopics replaces the list as a whole rather than changing it in place.
     */
    protected List<QueryResult> topics = new ArrayList<>();
    protected QueryResult selectedTopic;
    /**
     * The filter of the last loadTopics or addTopic call; deleteTopic reuses it so the refreshed
     * list stays filtered the same way.
     */
    protected TMGSFilter topicFilter = new TMGSFilter();
    protected List<ContentItem> bookmarkItems = new ArrayList<>();

    /**
     * Synchronized so that two threads asking at the same moment get the same instance.
     */
    public static synchronized TMGSManager getInstance() {
        if (instance == null) {
            instance = new TMGSManager();
        }
        return instance;
    }

    /** The articles that hold the query, within the filter; an empty query has none. */
    public void search(String query, TMGSFilter filter) {
        request("GET", "tmgs/search?q=" + Backend.query(query) + "&", filter);
    }

    /** The bookmarked pages within the filter. */
    public void loadBookmarks(TMGSFilter filter) {
        request("GET", "tmgs/bookmarks?", filter);
    }

    /** Deletes the bookmarks, then lists the others within the filter. */
    public void deleteBookmarks(Collection<Bookmark> bookmarks, TMGSFilter filter) {
        List<String> ids = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            ids.add(bookmark.id);
        }
        // The ids are joined with commas into one parameter: ids a and b give "a,b" before
        // Backend.query.
        request("POST", "tmgs/bookmarks?delete=" + Backend.query(String.join(",", ids)) + "&", filter);
    }

    /** The content items of the account's bookmarks, as the last bookmarks answer listed them. */
    public List<ContentItem> getBookmarkItems() {
        return bookmarkItems;
    }

    /** The account's topics, each with its hits within the filter. */
    public void loadTopics(TMGSFilter filter) {
        topicFilter = filter;
        request("GET", "tmgs/topics?", filter);
    }

    /** Saves the query as a topic; it becomes the topic shown. */
    public void addTopic(String query, TMGSFilter filter) {
        topicFilter = filter;
        request("POST", "tmgs/topics?q=" + Backend.query(query) + "&", filter);
    }

    public void deleteTopic(String gsId) {
        request("POST", "tmgs/topics?delete=" + Backend.query(gsId) + "&", topicFilter);
    }

    public List<QueryResult> getTopics() {
        return topics;
    }

    public QueryResult getSelectedTopic() {
        return selectedTopic;
    }

    public void selectTopic(QueryResult topic) {
        selectedTopic = topic;
        // Posted on the caller's thread, unlike the events of the requests.
        EventBus.post("EV_TOPIC_FOLDERS_STATE_CHANGED", topic);
    }

    /** The account and the filter as parameters: period, content items, issues (bought / downloaded), type. */
    protected static String params(TMGSFilter filter) {
        // Example: an unmodified filter with items 3 and 7, option 1 and type 1 gives
        // account=<id>&items=3,7.
        StringBuilder p = new StringBuilder("account=").append(Backend.query(ConnectivityChecker.getInstance().getAccountId()));
        if (filter.isModified()) {
            // A root-locale formatter keeps ASCII digits whatever the device's language is.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            p.append("&from=").append(day.format(filter.startDate)).append("&to=").append(day.format(filter.endDate));
        }
        for (int i = 0; i < filter.selectedItems.size(); i++) {
            p.append(i == 0 ? "&items=" : ",").append(filter.selectedItems.keyAt(i));
        }
        // Option 2 lists the paid issues the account can open; any other option lists the issues
        // that need no download. Each id is followed by a comma, including the last.
        if (filter.selectedOption != 1) {
            p.append("&issues=");
            for (Issue issue : App.get().getSessionInfo().getIssues()) {
                if (filter.selectedOption == 2 ? !issue.isFree() && App.get().getAccessManager().hasAccess(issue) : !App.get().needsDownload(issue)) {
                    p.append(issue.getId()).append(',');
                }
            }
        }
        if (filter.selectedContentType != 1) {
            // Content type 2 sends pdf; any other value except 1 sends html.
            p.append("&type=").append(filter.selectedContentType == 2 ? "pdf" : "html");
        }
        return p.toString();
    }

    protected void request(final String method, String path, TMGSFilter filter) {
        // The full URL, with the account, issues and filter, is built on the calling thread before
        // queueing, so later changes to the filter don't reach a queued request.
        final String url = Backend.url(path + params(filter));
        requests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // GET parses the JSON directly; POST sends an empty text/plain body and
                    // decodes the reply as UTF-8 JSON.
                    JSONObject answer = method.equals("GET") ? Backend.getJson(url)
                            : new JSONObject(new String(Backend.post(url, new byte[0], "text/plain"), "UTF-8"));
                    if (answer.has("topics")) {
                        // Only addTopic's POST carries ?q=: a search also has ?q= but is a GET,
                        // and deleteTopic has ?delete=.
                        onTopics(answer.getJSONArray("topics"), method.equals("POST") && url.contains("?q="));
                        return;
                    }
                    JSONArray items = answer.optJSONArray("items");
                    if (items != null) {
                        List<ContentItem> list = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            list.add(ContentItem.fromJson(items.getJSONObject(i)));
                        }
                        // Answers without items keep the previous list.
                        bookmarkItems = list;
                    }
                    EventBus.post("EV_QUERY_RESULT_SET_UPDATED", result(answer));
                } catch (Exception e) {
                    Log.w("TMGSManager", method + " " + url + " failed", e);
                }
            }
        });
    }

    /** Takes the topics; the one shown is the added one, else the one shown before, else the first. */
    protected void onTopics(JSONArray list, boolean added) throws Exception {
        List<QueryResult> all = new ArrayList<>();
        QueryResult shown = null;
        for (int i = 0; i < list.length(); i++) {
            QueryResult topic = result(list.getJSONObject(i));
            all.add(topic);
            // Matching by id stores the new object as selectedTopic, which TopicAdapter compares
            // by identity.
            if (selectedTopic != null && topic.id.equals(selectedTopic.id)) {
                shown = topic;
            }
        }
        // Example: with three topics, an add shows the third, the last one. A reload where the old
        // id is gone shows the first. No topics gives null.
        if (added || shown == null) {
            shown = all.isEmpty() ? null : all.get(added ? all.size() - 1 : 0);
        }
        topics = all;
        selectedTopic = shown;
        EventBus.post("EV_TOPIC_FOLDERS_UPDATED", shown);
    }

    /**
     * id and query go through Backend.string and total defaults to 0, while hits and each hit's
     * three fields are required and throw if absent.
     */
    protected static QueryResult result(JSONObject o) throws Exception {
        QueryResult result = new QueryResult();
        result.id = Backend.string(o, "id");
        result.query = Backend.string(o, "query");
        result.total = o.optInt("total");
        JSONArray hits = o.getJSONArray("hits");
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            result.items.add(new Bookmark(hit.getString("id"), hit.getString("headline"), hit.getString("text")));
        }
        return result;
    }
}
