/*
 * Parses the two ad settings from the config into static fields that the reader reads. apply()
 * builds the new values in locals and assigns both fields only at the end, so a parse error resets
 * both to empty rather than leaving one half built.
 */
package com.obnomex.baseapp.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * The reader's ad pages, from the app's config: the page positions an ad page goes before
 * ("adPositions": "3,8") and the Ad Manager unit of each position ("adUnitIds": "3=/unit/a,8=/unit/b").
 * Empty until the config is applied, so no ad pages then.
 */
public final class AdConfig {
    public static Integer[] adPositions = new Integer[0];
    public static Map<Integer, String> adUnitIds = new HashMap<>();

    private AdConfig() {
    }

    /** Takes the two config values; a missing or unreadable value leaves no ads. */
    public static void apply(String positions, String unitIds) {
        Integer[] newPositions = new Integer[0];
        Map<Integer, String> newUnits = new HashMap<>();
        try {
            if (positions != null && !positions.trim().isEmpty()) {
                // For example, " 3, 8 " splits into " 3" and " 8 ", which trim to 3 and 8; an
                // empty part, as in "3,,8", fails to parse and clears everything.
                String[] parts = positions.split(",");
                newPositions = new Integer[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    newPositions[i] = Integer.parseInt(parts[i].trim());
                }
            }
            // An empty unitIds string splits into one empty pair, which has no '=' and is skipped.
            for (String pair : unitIds == null ? new String[0] : unitIds.split(",")) {
                // The limit of 2 keeps any further '=' inside the unit id, so "3=/a=b" maps 3 to
                // "/a=b"; a pair without '=' is skipped.
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    newUnits.put(Integer.parseInt(kv[0].trim()), kv[1].trim());
                }
            }
        } catch (NumberFormatException e) {
            // One bad number in either value discards both, so the ads are all or nothing.
            newPositions = new Integer[0];
            newUnits.clear();
        }
        adPositions = newPositions;
        adUnitIds = newUnits;
    }
}
