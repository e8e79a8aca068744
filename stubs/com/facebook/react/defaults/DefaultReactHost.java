/* Stand-in for React Native (its runtime is native code that cannot load on the JVM): the new architecture's host, unused by the old one. */
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;

public final class DefaultReactHost {
    private static ReactHost reactHost;

    private DefaultReactHost() {
    }

    public static ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
        // Both arguments are ignored and one empty host is shared, whereas React Native builds a
        // configured host.
        if (reactHost == null) reactHost = new ReactHost() { };
        return reactHost;
    }
}
