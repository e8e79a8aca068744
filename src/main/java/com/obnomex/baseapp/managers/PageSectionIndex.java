/*
 * Builds a map from page index and article id to a section number for the open issue, plus the
 * list of names those numbers index. build fills a fresh index and only then swaps it into the
 * static instance, so a caller still holding the old instance keeps a complete one. The queries
 * look pages up in that map.
 */
package com.obnomex.baseapp.managers;

import com.obnomex.p4p.media.ArticleRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The newspaper sections (books) of the open issue: each page belongs to the section of its
 * articles (their "section"), a page without one to the section before it. Sections are numbered
 * in page order; the map holds the number by page index and by article id.
 */
public final class PageSectionIndex {
    private static PageSectionIndex instance = new PageSectionIndex();

    /**
     * Holds Integer page keys and article-id keys side by side, which is why the key type is
     * Object.
     */
    private final Map<Object, Integer> sectionMap = new HashMap<>();
    private final List<String> names = new ArrayList<>();

    public static PageSectionIndex getInstance() {
        return instance;
    }

    /** Indexes the first pageCount pages of media. */
    public static void build(ArticleRepository media, int pageCount) {
        PageSectionIndex index = new PageSectionIndex();
        // A null media skips the loop and publishes an empty index.
        for (int page = 0; media != null && page < pageCount; page++) {
            List<ArticleRepository.MediaEntry> items = media.getItemsForPage(page);
            for (ArticleRepository.MediaEntry item : items) {
                String name = item instanceof ArticleRepository.PdfArticle ? ((ArticleRepository.PdfArticle) item).getSection() : null;
                if (name != null && !name.isEmpty()) {
                    // Only the first named article on a page counts. A name equal to the previous
                    // section extends that section instead of opening a new one: pages named A, A,
                    // B give names [A, B] and numbers 0, 0, 1, while A, B, A give [A, B, A].
                    if (index.names.isEmpty() || !name.equals(index.names.get(index.names.size() - 1))) {
                        index.names.add(name);
                    }
                    break;
                }
            }
            // Pages before the first named section stay unindexed, so isSectionBreak returns false
            // and getSectionName returns "" for them.
            if (index.names.isEmpty()) {
                continue;
            }
            int section = index.names.size() - 1;
            index.sectionMap.put(page, section);
            // Every PdfArticle with an id on the page takes the page's section, even one whose own
            // section name differs.
            for (ArticleRepository.MediaEntry item : items) {
                if (item instanceof ArticleRepository.PdfArticle && item.getId() != null) {
                    index.sectionMap.put(item.getId(), section);
                }
            }
        }
        instance = index;
    }

    /** True when both pages are indexed and a new section starts between them. */
    public boolean isSectionBreak(int pageA, int pageB) {
        Integer a = sectionMap.get(pageA);
        Integer b = sectionMap.get(pageB);
        return a != null && b != null && !a.equals(b);
    }

    /** The page's section name; empty when the page has none. */
    public String getSectionName(int page) {
        Integer section = sectionMap.get(page);
        return section == null ? "" : names.get(section);
    }

    public Map<Object, Integer> getSectionMap() {
        return sectionMap;
    }
}
