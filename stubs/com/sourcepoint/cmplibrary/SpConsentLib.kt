/* Stand-in for Sourcepoint's cmplibrary (not served; its consent servers are not here): called members only. */
package com.sourcepoint.cmplibrary

import android.view.View
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.SPConsents

interface SpConsentLib {
    fun loadMessage(authId: String?)
    fun loadPrivacyManager(pmId: String, campaignType: CampaignType)
}

interface SpClient {
    fun onUIReady(view: View)
    fun onUIFinished(view: View)
    fun onConsentReady(consent: SPConsents)
    fun onSpFinished(sPConsents: SPConsents)
}
