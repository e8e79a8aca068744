/*
 * Builds a plain-text ACTION_SEND intent with the title as subject, then starts it from the
 * activity in a chooser with the same title.
 */
package com.obnomex.util;

import android.app.Activity;
import android.content.Intent;

/** Sharing text through the apps the user picks. */
public final class ShareUtils {
    private ShareUtils() {
    }

    public static void shareText(Activity activity, String title, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, title));
    }
}
