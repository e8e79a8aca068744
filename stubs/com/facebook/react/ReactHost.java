/* Stand-in for React Native (its runtime is native code that cannot load on the JVM): the new architecture's host, unused by the old one. */
package com.facebook.react;

public interface ReactHost {
}
