/*
 * Writes Android log lines under one fixed tag, filtered by the configured level: debug messages
 * only at DEBUG, error messages at ERROR or DEBUG, with any non-null extra argument appended after
 * a space.
 */
package io.ionic.authconnect.android

import android.util.Log

class Logger(private val level: LogLevel) {
    fun debug(msg: String, args: Any? = null) {
        if (this.level == LogLevel.DEBUG) {
            if (args != null) {
                Log.d("[AUTH CONNECT]", "$msg $args")
            } else {
                Log.d("[AUTH CONNECT]", msg)
            }
        }
    }

    fun error(msg: String, args: Any? = null) {
        if (this.level == LogLevel.ERROR || this.level == LogLevel.DEBUG) {
            if (args != null) {
                Log.e("[AUTH CONNECT]", "$msg $args")
            } else {
                Log.e("[AUTH CONNECT]", msg)
            }
        }
    }
}
