/* Stand-in for React Native (its runtime is native code that cannot load on the JVM): called members only. */
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) : ReactNativeHost(application) {
    protected open val isNewArchEnabled: Boolean
        get() = false
    protected open val isHermesEnabled: Boolean?
        get() = true
}
