/*
 * Keeps one loaded ad view per ad unit in a map that lives as long as the process, and prepares a
 * view to fill a page's container. get and put are synchronized on the single instance.
 * setupAdView is not synchronized and only changes the given view, so like any view work it runs
 * on the main thread.
 */
package com.obnomex.baseapp.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.HashMap;
import java.util.Map;

/**
 * The reader's loaded ad views by ad unit, so a later ad page of the same unit shows the loaded ad
 * instead of requesting a new one.
 */
public final class AdViewCache {
    public static final AdViewCache INSTANCE = new AdViewCache();

    /**
     * One view per unit: a put for the same unit replaces the earlier view.
     */
    private final Map<String, AdManagerAdView> views = new HashMap<>();

    private AdViewCache() {
    }

    public synchronized AdManagerAdView get(String adUnitId) {
        return views.get(adUnitId);
    }

    public synchronized void put(String adUnitId, AdManagerAdView view) {
        // A null unit or view is ignored, so the map never holds a null key or value.
        if (adUnitId != null && view != null) {
            views.put(adUnitId, view);
        }
    }

    /**
     * Makes the view fill its page: a full-page ad size (the screen in dp) for a page slot, and
     * layout parameters filling the container. Unless keepParent is set, a view still in another
     * page's container is taken out of it first.
     */
    public void setupAdView(AdManagerAdView view, Context context, int adSlot, boolean keepParent) {
        // An Android view can have only one parent, so adding it to a new container while it is
        // still attached would throw; keepParent is for a view already in the container it stays
        // in.
        if (!keepParent && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Only a view without a size gets one, so a cached view keeps the size it was loaded with;
        // slot 0 gets no size here.
        if (adSlot != 0 && view.getAdSize() == null) {
            // Pixels divided by density give dp; for example, 1080 x 1920 px at density 2.625
            // gives 411 x 731 dp after rounding.
            view.setAdSizes(new AdSize(Math.round(metrics.widthPixels / metrics.density), Math.round(metrics.heightPixels / metrics.density)));
        }
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }
}
