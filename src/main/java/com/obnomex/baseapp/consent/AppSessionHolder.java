/*
 * Connects the consent library to the app. attach builds the library for the given activity, with
 * this single instance as its client, and loads the message until a choice has been recorded. The
 * library then calls onUIReady to add its view over the activity, onUIFinished to remove it, and
 * onConsentReady with the choices. Those choices are written to the app's prefs as one boolean per
 * vendor and posted. hasConsent and getVendorConsents read only those prefs, so they work without
 * the library.
 */
package com.obnomex.baseapp.consent;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.baseapp.events.ConsentChangedEvent;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ConnectivityChecker;
import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.creation.FactoryKt;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.MessageLanguage;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The user's consents (Sourcepoint CMP): the consent message shows over the main screen until the
 * user has chosen; each vendor's consent (the purpose it needs accepted) is stored in the app's
 * prefs and posted as ConsentChangedEvent.
 */
public class AppSessionHolder implements SpClient {

    public enum Vendor {
        BATCH("1"), GOOGLE_ADS("4");

        /**
         * The category id that must be among the accepted GDPR categories for the vendor to count
         * as consented.
         */
        final String purpose;

        Vendor(String purpose) {
            this.purpose = purpose;
        }
    }

    private static final AppSessionHolder instance = new AppSessionHolder();

    /**
     * Set by attach and cleared by release; onUIReady adds nothing while it is null.
     */
    private Activity activity;
    private SpConsentLib consentLib;

    public static AppSessionHolder getInstance() {
        return instance;
    }

    public static boolean hasConsent(Vendor vendor) {
        // Each key is "consent_" plus the enum name, for example consent_GOOGLE_ADS; a vendor with
        // no recorded choice counts as not consented.
        return App.getPrefs().getBoolean("consent_" + vendor, false);
    }

    /** Shows the consent message unless the user has chosen already. */
    public static void attach(Activity activity) {
        instance.activity = activity;
        // A new library is built on every attach, bound to that activity.
        instance.consentLib = FactoryKt.makeConsentLib(new SpConfig(22, 4711, "epaper.example", MessageLanguage.GERMAN,
                Collections.singletonList(CampaignType.GDPR)), activity, instance);
        // onConsentReady sets this flag, so the message loads only until the first choice; later
        // changes go through showConsent.
        if (!App.getPrefs().getBoolean("spCmpConsentIsReady", false)) {
            instance.consentLib.loadMessage(instance.getAuthId());
        }
    }

    public void release() {
        activity = null;
        consentLib = null;
    }

    /** The privacy manager, to change the consents. */
    public void showConsent() {
        // Does nothing before attach or after release.
        if (consentLib != null) {
            consentLib.loadPrivacyManager("privacy-manager", CampaignType.GDPR);
        }
    }

    /** Empty until the user has chosen. */
    public Map<Vendor, Boolean> getVendorConsents() {
        Map<Vendor, Boolean> consents = new EnumMap<>(Vendor.class);
        for (Vendor vendor : Vendor.values()) {
            // contains tells a recorded false apart from no choice at all, which hasConsent alone
            // cannot do.
            if (App.getPrefs().contains("consent_" + vendor)) {
                consents.put(vendor, hasConsent(vendor));
            }
        }
        return consents;
    }

    /** Tells the app each stored consent again. */
    public void updateConsents() {
        // Reposts the stored values, so listeners that registered after the choice can catch up.
        for (Map.Entry<Vendor, Boolean> e : getVendorConsents().entrySet()) {
            EventBus.post(ConsentChangedEvent.EVENT_NAME, new ConsentChangedEvent(e.getKey(), e.getValue()));
        }
    }

    /** The user allowed notifications: noted in the app's prefs (Batch itself follows the consent). */
    public void registerPush(String sharedPrefsName) {
        // Stores only the pushRegistered flag, set to true, in the named prefs file.
        App.get().getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE).edit().putBoolean("pushRegistered", true).apply();
    }

    /** The id the consents are stored under for this user: the installation's account. */
    public String getAuthId() {
        return ConnectivityChecker.getInstance().getAccountId();
    }

    @Override
    public void onUIReady(View view) {
        if (activity != null) {
            activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onUIFinished(View view) {
        // Checked because the view may already have no parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public void onConsentReady(SPConsents consents) {
        // Set before the per-vendor values, so the message is not loaded again on the next attach.
        App.getPrefs().edit().putBoolean("spCmpConsentIsReady", true).apply();
        for (Vendor vendor : Vendor.values()) {
            // With no GDPR part, every vendor is refused; for example, accepted categories ["1"]
            // grant BATCH and refuse GOOGLE_ADS.
            boolean granted = consents.getGdpr() != null && consents.getGdpr().getConsent().getAcceptedCategories().contains(vendor.purpose);
            App.getPrefs().edit().putBoolean("consent_" + vendor, granted).apply();
            EventBus.post(ConsentChangedEvent.EVENT_NAME, new ConsentChangedEvent(vendor, granted));
        }
    }

    @Override
    public void onSpFinished(SPConsents consents) {
    }
}
