/*
 * Stand-in for react-native-splash-screen (an npm package built by Gradle against React Native):
 * shows the app's launch_screen layout in a full-screen dialog until hide().
 */
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    private static Dialog splashDialog;

    public static void show(Activity activity) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            splashDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
            splashDialog.setContentView(activity.getResources().getIdentifier("launch_screen", "layout", activity.getPackageName()));
            splashDialog.setCancelable(false);
            splashDialog.show();
        });
    }

    public static void hide(Activity activity) {
        // Null ends the call here; the package's hide falls back to the activity that show kept.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (splashDialog != null && splashDialog.isShowing()) splashDialog.dismiss();
            splashDialog = null;
        });
    }
}
