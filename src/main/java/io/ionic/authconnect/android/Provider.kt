/*
 * Groups one provider's settings, request info and manifest; only authorizeUrl can change after
 * construction.
 */
package io.ionic.authconnect.android

data class Provider(
    val options: ProviderOptions,
    val config: ProviderURLInfo,
    val manifest: Map<*, *>,
    var authorizeUrl: String,
)
