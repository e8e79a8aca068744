/*
 * Holds one article record and moves it between screens and files. fromIssue() reads a downloaded
 * issue's media.json. The DataInput constructor and writeTo() share one stream layout, and
 * writeToParcel and CREATOR use the same field order for parcels. updateSortKey() copies the
 * issue's release date into sortKey, which compareTo() relies on, so it must run on every article
 * before a sort. articleId is always derived from the JSON's articleId entry.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.baseapp.model.IssueModel;
import com.obnomex.p4p.App;
import com.obnomex.p4p.media.ArticleRepository;
import com.obnomex.p4p.model.Issue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An article of a downloaded issue's media (media.json) as bookmarks, the global search and the
 * article view hand it on: its issue (document id), raw page index, article id and JSON (title,
 * subtitle, image_1, ...). It parcels, and writes itself to a data stream (ArticleFileStore).
 */
public class Article implements Parcelable, Comparable<Article> {

    protected int documentId;
    protected int pageIdx;
    protected String articleId;
    protected JSONObject json;
    /**
     * Creation time in milliseconds, carried through streams and parcels so that a record keeps
     * its original time.
     */
    protected long time;
    /**
     * Stays 0 until updateSortKey() runs, and is written to neither streams nor parcels.
     */
    protected long sortKey;

    public Article(JSONObject json, int documentId, int pageIdx) {
        this.json = json;
        this.documentId = documentId;
        this.pageIdx = pageIdx;
        // The null default makes articleId null when the JSON has no articleId entry.
        this.articleId = json.optString("articleId", null);
        this.time = System.currentTimeMillis();
    }

    /** The articles of a downloaded issue's media.json, by page; none when it is not downloaded. */
    public static List<Article> fromIssue(Issue issue) {
        List<Article> articles = new ArrayList<>();
        try {
            File media = new File(App.get().getContentStore(issue).getDirectory(), "media.json");
            // Expects {"pages":{"<page index>":[items]}}; any read or parse failure, including a
            // page key that is not a number, ends the loop and returns the articles collected so
            // far.
            JSONObject pages = new JSONObject(new String(Files.readAllBytes(media.toPath()), StandardCharsets.UTF_8)).getJSONObject("pages");
            for (Iterator<String> it = pages.keys(); it.hasNext(); ) {
                String page = it.next();
                JSONArray items = pages.getJSONArray(page);
                for (int i = 0; i < items.length(); i++) {
                    // Only items whose type is article are kept; e.g. page "3" holding one article
                    // and one image gives a single Article with pageIdx 3.
                    if ("article".equals(items.getJSONObject(i).optString("type"))) {
                        articles.add(new Article(items.getJSONObject(i), issue.getId(), Integer.parseInt(page)));
                    }
                }
            }
        } catch (Exception e) {
            // not downloaded, or without media
        }
        return articles;
    }

    public Article(ArticleRepository.PdfArticle article, int documentId) {
        this(article.getJson(), documentId, article.getPageIdx());
    }

    /**
     * Reads the layout writeTo() writes: int documentId, int pageIdx, long time, then the JSON in
     * modified UTF-8; malformed JSON becomes an IOException.
     */
    public Article(DataInput in) throws IOException {
        documentId = in.readInt();
        pageIdx = in.readInt();
        time = in.readLong();
        try {
            json = new JSONObject(in.readUTF());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        articleId = json.optString("articleId", null);
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(documentId);
        out.writeInt(pageIdx);
        out.writeLong(time);
        // writeUTF accepts at most 65535 encoded bytes and throws UTFDataFormatException for a
        // longer JSON.
        out.writeUTF(json.toString());
    }

    /** The issue's id. */
    public int getDocumentId() {
        return documentId;
    }

    /** The name of the issue's folder under App.getIssuesDir(), which holds its media. */
    public String getMediaId() {
        return Issue.docId(documentId);
    }

    public String getArticleId() {
        return articleId;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getString(String key) {
        return json.optString(key, null);
    }

    /** When this record was made (e.g. bookmarked). */
    public long getTime() {
        return time;
    }

    /** The directory of the issue's downloaded files, which holds its media. */
    public String getMediaUrl() {
        return new File(App.get().getIssuesDir(), getMediaId()).getPath();
    }

    public String getImageUrl() {
        // Without an image_1 entry the path ends in a slash; with image_1 a.jpg it is the issue's
        // media folder plus /a.jpg.
        return getMediaUrl() + "/" + json.optString("image_1", "");
    }

    /** The issue in the catalogue; null when it is not listed (any more). */
    public Issue getIssue() {
        return IssueModel.getInstance().findIssue(documentId);
    }

    public void updateSortKey() {
        Issue issue = getIssue();
        // Articles of issues no longer listed get 0, so they sort last under compareTo's
        // newest-first order.
        sortKey = issue == null ? 0 : issue.getReleaseDate().getTime();
    }

    /** Newest issue first, then by page. */
    @Override
    public int compareTo(Article o) {
        // Comparing o's key to this one's gives descending dates: with this at 200 and o at 100,
        // Long.compare(100, 200) is negative, so this comes first; equal dates fall back to
        // ascending pageIdx.
        int byDate = Long.compare(o.sortKey, sortKey);
        return byDate != 0 ? byDate : Integer.compare(pageIdx, o.pageIdx);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(documentId);
        dest.writeInt(pageIdx);
        dest.writeLong(time);
        dest.writeString(json.toString());
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            int documentId = in.readInt();
            int pageIdx = in.readInt();
            long time = in.readLong();
            try {
                // The main constructor sets time to now, so the parcelled time is written back
                // afterwards.
                Article a = new Article(new JSONObject(in.readString()), documentId, pageIdx);
                a.time = time;
                return a;
            } catch (JSONException e) {
                // createFromParcel cannot throw JSONException, so bad JSON in a parcel is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
