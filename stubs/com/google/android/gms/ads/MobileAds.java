/* Stand-in for Google Mobile Ads (its API artifact is not served; no ad server here): called members only. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /**
     * Does nothing here, whereas the SDK starts initialising itself and its adapters.
     */
    public static void initialize(Context context) {
    }

    /** The listener hears on the main thread that there is nothing to set up. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }
}
