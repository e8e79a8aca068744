/*
 * Runs a text search over the articles of all downloaded issues on the app's executor and passes
 * the matches, with the query as given, to a callback. Each issue is first filtered by release
 * date, then its media.json is read through Article.fromIssue. An article matches when the
 * lowercased join of its title, headline and text contains the lowercased query. Results come in
 * the order of getDownloadedIssues() and of each issue's pages.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.baseapp.model.IssueModel;
import com.obnomex.p4p.App;
import com.obnomex.p4p.BackgroundTask;
import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The e-paper search: the articles of the downloaded issues whose title, headline or text holds
 * the query (any case), newest issue first; from / to (null = open) limit the issues' dates.
 */
public class ArticleSearcher {

    public interface SearchCallback {
        void onResults(String query, List<Article> results);
    }

    private static final ArticleSearcher instance = new ArticleSearcher();

    public static ArticleSearcher getInstance() {
        return instance;
    }

    /** Searches in the background; the results reach the callback on the main thread. */
    public void search(final String query, final SearchCallback callback, final Date from, final Date to) {
        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the device
        // language; an empty query matches every article, and a null query throws here on the
        // caller's thread.
        final String q = query.toLowerCase(Locale.ROOT);
        new BackgroundTask() {
            @Override
            protected Object runInBackground() {
                List<Article> results = new ArrayList<>();
                for (Issue issue : IssueModel.getInstance().getDownloadedIssues()) {
                    Date date = issue.getReleaseDate();
                    // Both bounds are inclusive, so an issue released exactly at from or at to is
                    // kept.
                    if ((from != null && date.before(from)) || (to != null && date.after(to))) {
                        continue;
                    }
                    for (Article a : Article.fromIssue(issue)) {
                        // Missing fields become empty strings, so a title Rain with no headline or
                        // text gives "Rain  ", which the query rain matches.
                        String text = a.getJson().optString("title") + " " + a.getJson().optString("headline") + " " + a.getJson().optString("text");
                        if (text.toLowerCase(Locale.ROOT).contains(q)) {
                            results.add(a);
                        }
                    }
                }
                return results;
            }

            @Override
            protected void onPostExecute(Object results) {
                // The callback gets the query as passed in, not the lowercased form.
                callback.onResults(query, (List<Article>) results);
            }
        }.executeOnExecutor(App.getExecutor());
    }
}
