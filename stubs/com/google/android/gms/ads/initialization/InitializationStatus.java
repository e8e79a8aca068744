/* Stand-in for Google Mobile Ads (its API artifact is not served; no ad server here): called members only. */
package com.google.android.gms.ads.initialization;

/** The state of the mediation adapters after initialisation (none here). */
public interface InitializationStatus {
}
