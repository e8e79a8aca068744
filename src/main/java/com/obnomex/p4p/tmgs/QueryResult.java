package com.obnomex.p4p.tmgs;

import java.util.ArrayList;
import java.util.List;

/** The hits of a search query. */
public class QueryResult {
    public final List<Bookmark> items = new ArrayList<>();
}
