/* Stand-in for Sourcepoint's cmplibrary (not served; its consent servers are not here): called members only. */
@file:JvmName("AuthIdUtils")

package com.sourcepoint.cmplibrary.util

import android.webkit.WebView

/** Hands the user's auth id to the consent scripts of the page (as the cookie "authId"). */
fun setAuthId(authId: String?, webView: WebView) {
    if (authId != null) webView.evaluateJavascript("document.cookie='authId=$authId; path=/';", null)
}
