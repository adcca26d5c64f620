/*
 * Logging levels a caller can choose among.
 */
package io.ionic.authconnect.android

enum class LogLevel {
  NONE,
  DEBUG,
  ERROR
}
