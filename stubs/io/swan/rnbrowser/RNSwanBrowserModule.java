/*
 * Replacement for the Android module of the npm package @swan-io/react-native-browser (built by
 * Gradle against React Native): opens the URL in a Custom Tab (androidx.browser).
 */
package io.swan.rnbrowser;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class RNSwanBrowserModule extends ReactContextBaseJavaModule {
    public RNSwanBrowserModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNSwanBrowser";
    }

    @ReactMethod
    public void open(String url, ReadableMap options, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("no_activity", new IllegalStateException("No current activity"));
            return;
        }
        try {
            // options is ignored here; the package's module builds the Custom Tab from the options
            // it is given.
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setExitAnimations(activity, R.anim.inert, R.anim.inert)
                    .build();
            customTabsIntent.launchUrl(activity, Uri.parse(url));
            promise.resolve(null);
        } catch (RuntimeException e) {
            promise.reject("open_failed", e);
        }
    }
}
