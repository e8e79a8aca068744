/*
 * Lets JavaScript read the app's target SDK version through the React Native bridge. getApiLevel
 * looks up this app's own ApplicationInfo and hands the number to the callback. The callback gets
 * an int on success or a string starting with "Error: " on failure, so callers must check which
 * type arrived.
 */
package de.tortano.epaper.android.uni;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AppApiLevelModule extends ReactContextBaseJavaModule {
    public AppApiLevelModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "AppApiLevel";
    }

    @ReactMethod
    public void getApiLevel(final Callback callback) {
        try {
            Context context = getReactApplicationContext();
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            int targetSdkVersion = applicationInfo.targetSdkVersion;
            callback.invoke(targetSdkVersion);
        } catch (PackageManager.NameNotFoundException e) {
            callback.invoke("Error: " + e.getMessage());
        }
    }

}
