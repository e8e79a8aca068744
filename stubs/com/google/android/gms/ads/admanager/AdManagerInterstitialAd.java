/* Stand-in for Google Mobile Ads (its API artifact is not served; no ad server here): called members only.
   A load with an ad unit id gives, on the main thread, an ad whose show() is a full-screen placeholder dialog
   naming that id; the loads are counted (what the ad server would see). */
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdManagerInterstitialAd {
    private static final List<AdManagerAdRequest> requests = new ArrayList<>();

    private final String adUnitId;

    private AdManagerInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        synchronized (requests) {
            requests.add(request);
        }
        // Always succeeds here, even with an empty ad unit id, whereas the SDK reports failures
        // through onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId)));
    }

    /** The requests the ad server got so far. */
    public static List<AdManagerAdRequest> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void show(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView text = new TextView(activity);
        text.setText("Interstitial " + adUnitId);
        dialog.setContentView(text);
        dialog.show();
    }
}
