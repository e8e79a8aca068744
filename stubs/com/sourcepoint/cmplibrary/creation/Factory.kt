/*
 * Stand-in for Sourcepoint's cmplibrary (not served; its consent servers are not here): the
 * consent message is the native message layout com.example.cmplibrary.R.layout.sample_native_message_v6;
 * the consent given is computed from the user's choice there (accept all: every purpose; reject all: none).
 */
package com.sourcepoint.cmplibrary.creation

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.example.cmplibrary.R
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import java.util.UUID

/** The purposes of the IAB framework that the message asks consent for. */
private val PURPOSES = (1..10).map { it.toString() }

fun makeConsentLib(spConfig: SpConfig, activity: Activity, spClient: SpClient): SpConsentLib =
    object : SpConsentLib {
        private val uuid = UUID.randomUUID().toString()

        // authId is ignored here; the library sends it to its servers to fetch the consent stored
        // for that user.
        override fun loadMessage(authId: String?) =
            show(activity.getString(R.string.default_title), activity.getString(R.string.default_message_body), true)

        // pmId only goes into the title here; the library loads the privacy manager with that id.
        override fun loadPrivacyManager(pmId: String, campaignType: CampaignType) =
            show("${spConfig.propertyName} $campaignType $pmId", PURPOSES.joinToString(), false)

        private fun show(title: String, body: String, withOptions: Boolean) {
            val view = LayoutInflater.from(activity).inflate(R.layout.sample_native_message_v6, null)
            view.findViewById<TextView>(R.id.title_tv).text = title
            view.findViewById<TextView>(R.id.msg_body_tv).text = body
            view.findViewById<View>(R.id.accept_all_btn).setOnClickListener { consent(view, PURPOSES) }
            view.findViewById<View>(R.id.reject_all_btn).setOnClickListener { consent(view, emptyList()) }
            view.findViewById<View>(R.id.show_options_btn).apply {
                visibility = if (withOptions) View.VISIBLE else View.GONE
                setOnClickListener {
                    spClient.onUIFinished(view)
                    loadPrivacyManager("", CampaignType.GDPR)
                }
            }
            view.findViewById<View>(R.id.cancel_btn).setOnClickListener {
                spClient.onUIFinished(view)
                spClient.onSpFinished(SPConsents(null))
            }
            spClient.onUIReady(view)
        }

        private fun consent(view: View, acceptedCategories: List<String>) {
            val consents = SPConsents(SPGDPRConsent(GDPRConsent(uuid, acceptedCategories, spConfig.campaigns.contains(CampaignType.GDPR))))
            spClient.onConsentReady(consents)
            spClient.onUIFinished(view)
            spClient.onSpFinished(consents)
        }
    }
