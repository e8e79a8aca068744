/* Stand-in for Sourcepoint's cmplibrary (not served; its consent servers are not here): called members only. */
package com.sourcepoint.cmplibrary.model

enum class MessageLanguage(val value: String) {
    ENGLISH("EN"), GERMAN("DE")
}
