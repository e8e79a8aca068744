/* Stand-in for the Batch push SDK (not served; its servers are not here): called members only. */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public final class Batch {
    private Batch() {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }
}
