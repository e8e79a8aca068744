/*
 * A mutable holder that TMGSManager.result fills from one JSON object; items keeps the hits'
 * order, and total defaults to 0.
 */
package com.obnomex.p4p.tmgs;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits of a search query. A topic (a saved search) has its id and query; a bookmarks list
 * has the count of all the account's bookmarks, filtered or not.
 */
public class QueryResult {
    public final List<Bookmark> items = new ArrayList<>();
    public String id;
    public String query;
    public int total;
}
