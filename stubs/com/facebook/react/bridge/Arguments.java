/* Stand-in for React Native (its runtime is native code that cannot load on the JVM): called members only. */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        // Gives a JavaOnlyMap here, whereas React Native gives a WritableNativeMap.
        return new JavaOnlyMap();
    }
}
