/* Stand-in for React Native (its runtime is native code that cannot load on the JVM): called members only. */
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
        // fabricEnabled is ignored here, unlike React Native.
        super(activity, mainComponentName);
    }
}
