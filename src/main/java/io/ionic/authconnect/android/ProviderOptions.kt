/*
 * Holds a client's identity and endpoint settings as required strings with no defaults.
 */
package io.ionic.authconnect.android

data class ProviderOptions(
    val clientId: String,
    val audience: String,
    val scope: String,
    val discoveryUrl: String,
    val redirectUri: String,
    val logoutUrl: String,
)
