/*
 * Builds the store's subscription page address with this app's package name as the query value,
 * read from the app on each call.
 */
package com.obnomex.baseapp.util;

import com.obnomex.p4p.App;

/**
 * Store links for the app's subscriptions.
 */
public class SubscriptionLinks {

    /**
     * The store's page where the user manages (and cancels) this app's subscriptions.
     */
    public static String getCancelSubscriptionUrl() {
        return "https://play.google.com/store/account/subscriptions?package=" + App.get().getPackageName();
    }
}
