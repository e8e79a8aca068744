/* Stand-in for React Native (its runtime is native code that cannot load on the JVM): called members only. */
package com.facebook.react.bridge;

/** A module of the JavaScript side; calls on it go to the handler that ReactContext.setJavaScriptHandler set. */
public interface JavaScriptModule {
}
