/* Stand-in for React Native (its runtime is native code that cannot load on the JVM): the old architecture, Fabric off. */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    /**
     * Always false here because there is no load() to set it, unlike React Native.
     */
    @JvmStatic
    var fabricEnabled: Boolean = false
        private set
}
