/*
 * Configures the React Native host and initializes the Adobe Mobile SDK once when the process
 * starts. The host adds three native packages to the autolinked list. It loads the JS entry
 * "index" with developer support off, the new architecture off and Hermes on, and it also backs
 * reactHost. onCreate initializes SoLoader before the Adobe setup, which sets the log level and
 * privacy status, registers six extensions and starts MobileCore.
 */
package de.tortano.epaper.android.uni

import android.app.Application
import android.util.Log
import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.Analytics
import com.adobe.marketing.mobile.Assurance
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.InvalidInitException
import com.adobe.marketing.mobile.Lifecycle
import com.adobe.marketing.mobile.LoggingMode
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus
import com.adobe.marketing.mobile.Signal
import com.adobe.marketing.mobile.UserProfile
import com.adobe.marketing.mobile.WrapperType
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.apply {
                    // These are appended after the autolinked packages, and the list is rebuilt on
                    // every getPackages call.
                    add(PdfRendererPackage())
                    add(ConsentManagerPackage())
                    add(AppApiLevelPackage())
                }

            override fun getJSMainModuleName(): String = "index"

            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = false
            override val isHermesEnabled: Boolean = true
        }

    /**
     * Built from reactNativeHost through DefaultReactHost each time this getter is read.
     */
    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()
        SoLoader.init(this, false)
        initializeAdobeSDK()
    }

    private fun initializeAdobeSDK() {
        MobileCore.setApplication(this)
        MobileCore.setLogLevel(LoggingMode.ERROR)
        MobileCore.setWrapperType(WrapperType.REACT_NATIVE)

        // Privacy status starts as UNKNOWN, and this file never sets any other value.
        MobileCore.setPrivacyStatus(MobilePrivacyStatus.UNKNOWN)

        // All extensions are registered before MobileCore.start, and the start callback ignores
        // the value it receives.
        try {
            Analytics.registerExtension()
            Identity.registerExtension()
            Lifecycle.registerExtension()
            Signal.registerExtension()
            UserProfile.registerExtension()
            Assurance.registerExtension()
            MobileCore.start(object : AdobeCallback<Any> {
                override fun call(value: Any?) {
                }
            })
        } catch (e: InvalidInitException) {
            // The exception is logged and not rethrown, so application startup continues.
            Log.e("MainApplication", e.message ?: "Initialization error")
        }
    }
}
