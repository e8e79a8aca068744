/*
 * Holds two values learned at run time in static fields that any thread may read.
 * setProductMapping replaces the mapping as a whole, and mapProductId looks ids up in it.
 */
package com.obnomex.baseapp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Values the app learns at run time: the advertising id, and the config's product mapping (the
 * web pages' product ids to the store's).
 */
public class ConfigHolder {
    /**
     * Readers get an empty string rather than null until the id is set.
     */
    public static final AtomicReference<String> advertisingId = new AtomicReference<>("");

    /**
     * volatile so that a newly set map is seen by all threads; it is swapped whole, not edited in
     * place.
     */
    private static volatile Map<String, String> productMapping = new HashMap<>();

    /** The store's id for the product; the id itself when the mapping has none. */
    public static String mapProductId(String productId) {
        String mapped = productMapping.get(productId);
        // For example, with the mapping {"a": "b"}, "a" gives "b" and "c" gives "c".
        return mapped != null ? mapped : productId;
    }

    public static void setProductMapping(HashMap<String, String> mapping) {
        // Keeps a reference to the caller's map itself, so later changes to that map show through
        // mapProductId.
        productMapping = mapping;
    }
}
