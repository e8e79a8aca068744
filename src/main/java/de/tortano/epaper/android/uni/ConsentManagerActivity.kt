/*
 * Runs the consent library inside this activity. onCreate builds the library config from intent
 * extras and asks for either the privacy manager or the consent message. LocalClient then mounts
 * and unmounts the library's view in cmpContainer, forwards the GDPR consent as a JSON string
 * through EventManager and finishes the activity when the library reports that it is done. The
 * binding is inflated and set as content before the library is created, because LocalClient's
 * callbacks add views to it.
 */
package de.tortano.epaper.android.uni

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.makeConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.MessageLanguage
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import de.tortano.epaper.android.uni.databinding.CmpLayoutBinding
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the GDPR consent message (or, with the openPrivacyManager extra, the privacy manager) in
 * cmp_container, hands the user's choice to ConsentManager through EventManager and closes.
 */
class ConsentManagerActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the library exists, so LocalClient's callbacks always find
     * cmpContainer.
     */
    private lateinit var binding: CmpLayoutBinding
    private lateinit var spConsentLib: SpConsentLib

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CmpLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Fills the config from the extras set by ConsentManager. Missing extras yield 0 or an empty name.
        val spConfig = config {
            accountId = intent.getIntExtra("accountId", 0)
            propertyId = intent.getIntExtra("propertyId", 0)
            propertyName = intent.getStringExtra("propertyName")?:""
            messLanguage = MessageLanguage.GERMAN
            // GDPR is the only campaign requested.
            +CampaignType.GDPR
        }
        // LocalClient is an inner class so that its callbacks can reach binding and this
        // activity's finish().
        spConsentLib = makeConsentLib(spConfig, this, LocalClient())
        if (intent.getBooleanExtra("openPrivacyManager", false)) {
            // With the flag set, the privacy manager with the given id is loaded instead of the
            // first-layer message.
            spConsentLib.loadPrivacyManager(intent.getStringExtra("privacyManagerId") ?: "", CampaignType.GDPR)
        } else {
            // authId is passed on as it is, null included, when the extra is absent.
            spConsentLib.loadMessage(intent.getStringExtra("authId"))
        }
    }

    private inner class LocalClient : SpClient {
        override fun onUIReady(view: View) {
            binding.cmpContainer.addView(view)
        }

        override fun onUIFinished(view: View) {
            binding.cmpContainer.removeView(view)
        }

        override fun onConsentReady(consent: SPConsents) {
            // Returns without emitting anything when the consent holds no GDPR part.
            val gdpr = consent.gdpr?.consent ?: return
            // The event is a single string, for example
            // {"uuid":"…","applies":true,"acceptedCategories":["…"]}, with the categories wrapped
            // as a JSON array.
            EventManager.emitEvent(
                JSONObject()
                    .put("uuid", gdpr.uuid)
                    .put("applies", gdpr.applies)
                    .put("acceptedCategories", JSONArray(gdpr.acceptedCategories))
                    .toString()
            )
        }

        override fun onSpFinished(sPConsents: SPConsents) {
            finish()
        }
    }
}
