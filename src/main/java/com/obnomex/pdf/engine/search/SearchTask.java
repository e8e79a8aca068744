/*
 * A handle by which a running search can be stopped.
 */
package com.obnomex.pdf.engine.search;

/**
 * A running text search of a document; cancel stops it.
 */
public interface SearchTask {
    void cancel();
}
