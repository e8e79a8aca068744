/*
 * Holds a snapshot of the issue's articles and runs substring searches over it synchronously on
 * the caller's thread. The same result list then goes to every registered listener. The listener
 * list is copy-on-write, so a listener may add or remove itself during a callback without
 * disturbing the current delivery.
 */
package com.obnomex.baseapp.managers;

import com.obnomex.p4p.media.ArticleRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Search in the open issue's articles: an article is a hit when its title, subtitle or body
 * contains the query (trimmed, any case). The listeners get each query's hits.
 */
public final class SearchManager {
    public static final SearchManager INSTANCE = new SearchManager();

    public interface SearchListener {
        void onSearchResults(String query, List<ArticleRepository.PdfArticle> results);
    }

    private final List<SearchListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<ArticleRepository.PdfArticle> articles;

    private SearchManager() {
    }

    public boolean isLoaded() {
        return articles != null;
    }

    public void setArticles(List<ArticleRepository.PdfArticle> articles) {
        // Copied, so later changes to the caller's list don't affect searches.
        this.articles = new ArrayList<>(articles);
    }

    public void addListener(SearchListener listener) {
        // Duplicates are ignored, so a listener registered twice is still called once per search.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SearchListener listener) {
        listeners.remove(listener);
    }

    public void search(String query) {
        List<ArticleRepository.PdfArticle> results = new ArrayList<>();
        // A blank query trims to "" and matches every article with any non-null field, since every
        // string contains "".
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // Read once into a local, so a concurrent setArticles can't swap the corpus mid-loop;
        // before any articles are set, the result is empty.
        List<ArticleRepository.PdfArticle> corpus = articles;
        for (ArticleRepository.PdfArticle article : corpus == null ? new ArrayList<ArticleRepository.PdfArticle>() : corpus) {
            for (String key : new String[]{"title", "subtitle", "body"}) {
                String text = article.getString(key);
                if (text != null && text.toLowerCase(Locale.ROOT).contains(needle)) {
                    results.add(article);
                    break;
                }
            }
        }
        for (SearchListener listener : listeners) {
            listener.onSearchResults(query, results);
        }
    }
}
