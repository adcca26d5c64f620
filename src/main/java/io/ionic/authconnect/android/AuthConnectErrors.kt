/*
 * Defines the closed set of exceptions the library throws. Each data subclass puts a fixed
 * category label before its details in the exception message. UserCanceledAuth is one shared
 * instance with no details.
 */
package io.ionic.authconnect.android

sealed class AuthConnectErrors(message: String) : Exception(message) {
  data class UnknownError(val details: String) : AuthConnectErrors("unknown error: $details")
  data class CryptoError(val details: String) : AuthConnectErrors("cryptographic system error: $details")
  data class ConfigError(val details: String) : AuthConnectErrors("configuration error: $details")
  data class AuthError(val details: String) : AuthConnectErrors("authentication error: $details")
  data class TokenError(val details: String) : AuthConnectErrors("token error: $details")
  data class ManifestError(val details: String) : AuthConnectErrors("manifest error: $details")
  object UserCanceledAuth : AuthConnectErrors("user canceled auth")
}
