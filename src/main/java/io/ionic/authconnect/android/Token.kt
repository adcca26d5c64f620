/*
 * Holds one token response as an immutable value; the refresh and ID tokens may be null, while
 * every other field is required.
 */
package io.ionic.authconnect.android

data class Token(
  val accessToken: String,
  val refreshToken: String?,
  val idToken: String?,
  val scope: String,
  val expiresIn: Int,
  val tokenType: String
)
