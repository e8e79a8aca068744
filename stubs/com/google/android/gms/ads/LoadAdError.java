/* Stand-in for Google Mobile Ads (its API artifact is not served; no ad server here): called members only. */
package com.google.android.gms.ads;

public final class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
