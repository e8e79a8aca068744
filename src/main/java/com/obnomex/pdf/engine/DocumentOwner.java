/*
 * One callback to learn of a page selection; ArchiveDocument stores the index.
 */
package com.obnomex.pdf.engine;

/**
 * Owner of a one-page document (a page of an archive): told which page a goToPage asked for.
 */
public interface DocumentOwner {
    void onPageSelected(int pageIndex);
}
