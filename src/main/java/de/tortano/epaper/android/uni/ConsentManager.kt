/*
 * Exposes a React Native module named ConsentManager that launches ConsentManagerActivity with
 * account, property and privacy-manager settings sent from JavaScript. startConsent has to run
 * first: it stores those settings in fields that openPrivacyManager reuses later. It also
 * subscribes this module's listener to the shared EventManager, which forwards string events to
 * JavaScript as ConsentEvent.
 */
package de.tortano.epaper.android.uni

import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class ConsentManager(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * These hold 0 or empty strings until startConsent copies values from the options map.
     */
    private var accountId: Int = 0
    private var propertyId: Int = 0
    private var propertyName: String = ""
    private var privacyManagerId: String = ""
    private var authId: String = ""

    override fun getName(): String {
        return "ConsentManager"
    }

    @ReactMethod
    fun startConsent(options: ReadableMap) {
        // With no foreground activity, nothing is stored or launched, so later openPrivacyManager
        // calls still see the old settings.
        val activity = currentActivity ?: return

        accountId = options.getInt("accountId")
        propertyId = options.getInt("propertyId")
        // Absent or null strings become empty, so no extra is ever null.
        propertyName = options.getString("propertyName") ?: ""
        privacyManagerId = options.getString("privacyManagerId") ?: ""
        authId = options.getString("authId") ?: ""

        val intent = Intent(currentActivity, ConsentManagerActivity::class.java).apply {
            putExtra("accountId", accountId)
            putExtra("propertyId", propertyId)
            putExtra("propertyName", propertyName)
            putExtra("privacyManagerId", privacyManagerId)
            putExtra("authId", authId)
        }


        activity.startActivity(intent)

        // One listener per module, however often consent is started.
        EventManager.removeListener(consentListener)
        EventManager.addListener(consentListener)
    }

    /**
     * Kept as a single lambda instance so removeListener can match it; null events are dropped.
     */
    private val consentListener: (String?) -> Unit = { event ->
        if (event != null) {
            sendConsentEvent(event)
        }
    }

    @ReactMethod
    fun openPrivacyManager() {
        // Reuses the stored settings without authId and adds a flag that asks the activity to open
        // the privacy manager.
        val intent = Intent(currentActivity, ConsentManagerActivity::class.java).apply {
            putExtra("accountId", accountId)
            putExtra("propertyId", propertyId)
            putExtra("propertyName", propertyName)
            putExtra("privacyManagerId", privacyManagerId)
            putExtra("openPrivacyManager", true) // Ein Flag, um anzuzeigen, dass der Privacy Manager geöffnet werden soll
        }
        currentActivity!!.startActivity(intent)
    }

    /**
     * Emits the payload as ConsentEvent through the device event emitter.
     */
    private fun sendConsentEvent(data: String) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("ConsentEvent", data)
    }


}
