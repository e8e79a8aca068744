/* Stand-in for React Native (its runtime is native code that cannot load on the JVM): called members only. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    int getInt(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}
