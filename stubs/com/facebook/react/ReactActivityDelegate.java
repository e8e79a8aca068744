/*
 * Stand-in for React Native (its runtime is native code that cannot load on the JVM): starts the
 * React instance and shows its (empty) root view; the component itself would be drawn by JavaScript.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected void onCreate(Bundle savedInstanceState) {
        loadApp(mainComponentName);
    }

    protected void loadApp(String appKey) {
        getReactInstanceManager().createReactContextInBackground();
        // Shows an empty FrameLayout labelled with the app key, whereas React Native starts the
        // component inside a ReactRootView.
        FrameLayout rootView = new FrameLayout(activity);
        rootView.setContentDescription(appKey);
        activity.setContentView(rootView);
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return getReactNativeHost().getReactInstanceManager();
    }

    protected void onResume() {
        getReactInstanceManager().onHostResume(activity);
    }
}
