/* Stand-in for Sourcepoint's cmplibrary (not served; its consent servers are not here): called members only. */
package com.sourcepoint.cmplibrary.exception

enum class CampaignType {
    GDPR, CCPA
}
