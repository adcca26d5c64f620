/*
 * Errors the plugin raises; each message becomes the rejection text JavaScript receives.
 */
package io.ionic.authconnect

internal sealed class AuthConnectPluginErrors(description: String) : Exception(description) {
    data class InvalidArguments(val description: String) : AuthConnectPluginErrors(description)
    object NotSetup : AuthConnectPluginErrors("Auth Connect Not Setup")
}
