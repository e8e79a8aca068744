/*
 * Immutable payload with public final fields: the AppSessionHolder vendor, and whether consent is
 * now granted (false means withdrawn).
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.consent.AppSessionHolder;

/** The user's consent for a vendor was given or taken back. */
public class ConsentChangedEvent {
    public static final String EVENT_NAME = "evConsentChanged";

    public final AppSessionHolder.Vendor vendor;
    public final boolean granted;

    public ConsentChangedEvent(AppSessionHolder.Vendor vendor, boolean granted) {
        this.vendor = vendor;
        this.granted = granted;
    }
}
