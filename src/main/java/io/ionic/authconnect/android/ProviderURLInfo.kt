/*
 * Describes a request target with optional params, headers, payload and token code name, and
 * builds an Android Uri from its url and params.
 */
package io.ionic.authconnect.android

import android.net.Uri

data class ProviderURLInfo(
    val url: String,
    val params: Map<String, String>? = mutableMapOf(),
    val headers: Map<String, String>? = mutableMapOf(),
    var payload: Map<String, Any>? = mutableMapOf(),
    val tokenCodeName: String? = "code",
) {
    fun buildUri(): Uri {
        // When params is null or empty, the url is parsed as is; otherwise buildURLParams combines
        // url and params before parsing.
        val uri = when (params.isNullOrEmpty()) {
            false -> Uri.parse(buildURLParams(url, params))
            else -> Uri.parse(url)
        }

        if (uri != null) {
            return uri
        } else {
            throw AuthConnectErrors.ConfigError("Could not build valid Url")
        }
    }
}
