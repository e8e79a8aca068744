/* Stand-in for React Native (its runtime is native code that cannot load on the JVM): called members only. */
package com.facebook.react

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost?
        get() = null
}
