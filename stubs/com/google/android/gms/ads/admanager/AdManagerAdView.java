/*
 * Stand-in for Google Mobile Ads (its API artifact is not served; no ad server here): a load with an
 * ad unit id serves a plain placeholder (a solid colour with the unit id as its text), later on the
 * main thread as a network answer would come; an empty unit id fails. A manual impression of a
 * loaded ad is counted and reported to the listener.
 */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean manualImpressions;
    private boolean loaded;
    private int impressionCount;
    private AdManagerAdRequest lastRequest;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        // Keeps only the first size, whereas the SDK keeps them all and the served ad picks one.
        adSize = adSizes[0];
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setManualImpressionsEnabled(boolean enabled) {
        manualImpressions = enabled;
    }

    public void recordManualImpression() {
        if (manualImpressions && loaded) {
            impressionCount++;
            if (adListener != null) adListener.onAdImpression();
        }
    }

    /** Manual impressions recorded so far. */
    public int getImpressionCount() {
        return impressionCount;
    }

    /** The request of the last load. */
    public AdManagerAdRequest getLastRequest() {
        return lastRequest;
    }

    /**
     * Does nothing here, whereas the SDK pauses the ad view's work, such as refresh.
     */
    public void pause() {
    }

    /**
     * Also empty, whereas the SDK resumes that work.
     */
    public void resume() {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        lastRequest = request;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id"));
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            TextView ad = new TextView(getContext());
            ad.setText(adUnitId);
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.BLACK);
            ad.setBackgroundColor(Color.rgb(255, 213, 79));
            removeAllViews();
            addView(ad, new LayoutParams((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density), Gravity.CENTER));
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
        });
    }
}
