/*
 * Each update call delegates to UserAccount.INSTANCE.refresh(), whichever activity triggers it.
 */
package com.obnomex.baseapp.managers;

import android.app.Activity;

/** Brings the subscription status shown (tracker, feedback, menu) up to the account's state. */
public class AboStatusUpdater {
    public static final AboStatusUpdater INSTANCE = new AboStatusUpdater();

    public void update(Activity activity) {
        UserAccount.INSTANCE.refresh();
    }
}
