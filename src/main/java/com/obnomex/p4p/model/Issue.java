/*
 * Parses one backend issue entry through fromJson, which creates an instance and calls the
 * overridable read, so subclasses can extend parsing. The parsed fields are plain values read by
 * getters; only isUpdateAvailable reaches outside, to the app's content store for the issue,
 * comparing its stored version with the listed one. Two comparators order issues newest first, and
 * SORT_ORDER breaks ties by id, so the order is total whenever ids differ.
 */
package com.obnomex.p4p.model;

import android.os.Bundle;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.storage.content.ContentStore;

import com.obnomex.p4p.Backend;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * One issue of a content item, as the backend lists it. Its files are downloaded as a zip
 * (getUrl) into the content store named by getDocId; a page-per-download (PPD) issue's zip holds
 * PagesMap.json and the pages come one by one from getPpdUrl / getPpdUrlTemplate.
 */
public class Issue implements com.obnomex.util.calendar.DatedItem {

    /** Newest release first; issues of the same day are equal (a stable sort keeps their order). */
    public static final Comparator<Issue> dateComparator = new Comparator<Issue>() {
        @Override
        public int compare(Issue a, Issue b) {
            return b.getReleaseDate().compareTo(a.getReleaseDate());
        }
    };

    /** Newest release first; the same day orders by the higher id first. */
    public static final Comparator<Issue> SORT_ORDER = new Comparator<Issue>() {
        @Override
        public int compare(Issue a, Issue b) {
            // The arguments are swapped to sort in descending order: a later release date comes
            // first, and of two issues on the same day with ids 7 and 9, issue 9 comes first.
            int byDate = b.getReleaseDate().compareTo(a.getReleaseDate());
            return byDate != 0 ? byDate : Integer.compare(b.getId(), a.getId());
        }
    };

    protected int id;
    protected String groupId;
    protected String title;
    protected Date releaseDate;
    protected String type;
    protected boolean free;
    protected int version;
    protected String url;
    protected String coverUrl;
    protected boolean ppd;
    protected String ppdUrl;
    protected String ppdUrlTemplate;
    protected String ppdFormat;
    protected String akamaiUrlTemplate;
    protected int partCount;
    protected ContentItem contentItem;

    public static Issue fromJson(JSONObject o, ContentItem item) throws Exception {
        Issue issue = new Issue();
        issue.read(o, item);
        return issue;
    }

    protected void read(JSONObject o, ContentItem item) throws Exception {
        // id and date are required; getInt and getString throw when they are missing, which fails
        // the whole parse.
        id = o.getInt("id");
        groupId = Backend.string(o, "groupId");
        title = o.optString("title", "");
        releaseDate = parseDate(o.getString("date"));
        // A missing type counts as a PDF issue, so isPdf is then true.
        type = o.optString("type", "pdf");
        free = o.optBoolean("free", false);
        // The version defaults to 1; isUpdateAvailable compares the stored copy's version against
        // this value.
        version = o.optInt("version", 1);
        url = Backend.string(o, "url");
        coverUrl = Backend.string(o, "cover");
        ppd = o.optBoolean("ppd", false);
        ppdUrl = Backend.string(o, "ppdUrl");
        ppdUrlTemplate = Backend.string(o, "ppdUrlTemplate");
        ppdFormat = o.optString("ppdFormat", "pdf");
        akamaiUrlTemplate = Backend.string(o, "akamaiUrlTemplate");
        // There is always at least one part: a partCount of 0 or -3 becomes 1.
        partCount = Math.max(1, o.optInt("partCount", 1));
        contentItem = item;
    }

    public static Date parseDate(String yyyyMmDd) throws ParseException {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe. It
        // parses to that day's midnight in the default time zone and need not consume the whole
        // text, so anything after the date is ignored.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(yyyyMmDd);
    }

    public int getId() {
        return id;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    /** Title and release date, e.g. "Tageblatt 03.06.2024". */
    public String getIssueLabel() {
        return title + " " + AppConfig.issueDateFormat.format(releaseDate);
    }

    public boolean isPdf() {
        return "pdf".equals(type);
    }

    public boolean isFree() {
        return free;
    }

    public int getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /** Names the issue's content store and the download events about it. */
    public String getDocId() {
        return docId(id);
    }

    public static String docId(int issueId) {
        // For example, issue 42 gives "issue_42".
        return "issue_" + issueId;
    }

    public boolean isPpd() {
        return ppd;
    }

    /** Same as isPpd, under the name the reader builder uses. */
    public boolean supportsPpd() {
        return ppd;
    }

    public String getPpdUrl() {
        return ppdUrl;
    }

    public String getPpdUrlTemplate() {
        return ppdUrlTemplate;
    }

    public String getPpdFormat() {
        return ppdFormat;
    }

    public boolean hasAkamaiUrl() {
        return akamaiUrlTemplate != null;
    }

    public String getAkamaiUrlTemplate() {
        return akamaiUrlTemplate;
    }

    public int getPartCount() {
        return partCount;
    }

    public ContentItem getContentItem() {
        return contentItem;
    }

    /** What the reader shows about the issue. */
    public Bundle getIssueInfo() {
        Bundle info = new Bundle();
        info.putInt("issueId", id);
        info.putString("groupId", groupId);
        info.putString("title", title);
        // Stored as epoch milliseconds, because Bundle has no Date type.
        info.putLong("releaseDate", releaseDate.getTime());
        return info;
    }

    /** True when the stored copy is complete but older than the version the backend lists. */
    public boolean isUpdateAvailable() {
        ContentStore store = App.get().getContentStore(this);
        // False for any copy that is not complete, whatever its version; a stored version of 1
        // against a listed 2 gives true.
        return store.getState() == ContentStore.STATE_COMPLETE && store.getVersion() < version;
    }
}
