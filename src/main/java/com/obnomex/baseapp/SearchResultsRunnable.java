/*
 * Carries a finished search's hits to the main thread. There it writes the hit count into the
 * fragment's label and replaces the result list's adapter with a new one over the wrapped hits.
 */
package com.obnomex.baseapp;

import android.view.LayoutInflater;

import com.obnomex.p4p.media.ArticleRepository;

import java.util.List;

/** Shows the hits of a search in the reader's side menu (on the main thread). */
class SearchResultsRunnable implements Runnable {
    private final PdfActivity.SideMenuFragment fragment;
    private final List<ArticleRepository.PdfArticle> results;
    private final String query;

    SearchResultsRunnable(PdfActivity.SideMenuFragment fragment, List<ArticleRepository.PdfArticle> results, String query) {
        this.fragment = fragment;
        this.results = results;
        this.query = query;
    }

    @Override
    public void run() {
        // The fragment may have been removed while the search ran; its views and context can then
        // no longer be used, so the results are dropped.
        if (!fragment.isAdded()) {
            return;
        }
        // "@" in the template is the hit count.
        fragment.searchResultLabel.setText(fragment.searchResultTemplate.replace("@", String.valueOf(results.size())));
        // A new adapter is built on every run, so earlier results are replaced rather than
        // appended to.
        fragment.searchAdapter = fragment.new SearchAdapter(fragment.wrapArticles(results), LayoutInflater.from(fragment.getContext()));
        fragment.searchRecyclerView.setAdapter(fragment.searchAdapter);
    }
}
