/*
 * Lists the three token kinds: access, ID and refresh.
 */
package io.ionic.authconnect.android

enum class TokenType {
  ACCESS,
  ID,
  REFRESH
}
