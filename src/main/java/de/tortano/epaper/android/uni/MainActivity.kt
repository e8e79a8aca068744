/*
 * Hosts the React Native root component "tortano" and ties third-party SDKs to the activity
 * lifecycle. On creation it shows the splash screen and initializes Mobile Ads before React
 * starts. New intents are forwarded to Batch, and resume and pause mark Adobe lifecycle sessions.
 */
package de.tortano.epaper.android.uni

import android.content.Intent
import android.os.Bundle
import com.adobe.marketing.mobile.MobileCore
import com.batch.android.Batch
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.google.android.gms.ads.MobileAds
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "tortano"


    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreen.show(this)
        MobileAds.initialize(this)

        // Passing null means no saved instance state is restored when the activity is recreated.
        super.onCreate(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Batch.onNewIntent(this, intent)
    }

    override fun onResume() {
        super.onResume()
        // Sets the application again before each lifecycleStart; lifecyclePause in onPause pairs
        // with this call.
        MobileCore.setApplication(application)

        MobileCore.lifecycleStart(null)
    }

    override fun onPause() {
        super.onPause()
        MobileCore.lifecyclePause()
    }

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        MainActivityDelegate(this, mainComponentName)

    /**
     * This delegate passes the fabricEnabled flag through, and its onCreate only forwards to the
     * default implementation.
     */
    class MainActivityDelegate(activity: ReactActivity, mainComponentName: String) :
        DefaultReactActivityDelegate(
            activity,
            mainComponentName,
            DefaultNewArchitectureEntryPoint.fabricEnabled
        ) {
        public override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }
    }
}
