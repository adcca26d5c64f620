/*
 * Holds AuthConnect's callbacks, platform, log level and native options, and toJSONObject
 * serializes all but the callbacks into nested JSON.
 */
package io.ionic.authconnect.android

import org.json.JSONObject

data class AuthConnectConfig(
    var onLoginCallback: (() -> Unit)? = null,
    var onLogoutCallback: ((state: String) -> Unit)? = null,
    var platform: String = "",
    val logLevel: LogLevel = LogLevel.DEBUG,
    val options: NativeOptions = NativeOptions()
) {
    fun toJSONObject(): JSONObject {
        val nativeOptionsJO = JSONObject().apply {
            put("isAnimated", options.isAnimated)
            put("showDefaultShareMenuItem", options.showDefaultShareMenuItem)
            // JSONObject.put with a null value removes the key, so only the colors that are set
            // appear under nativeOptions.
            put("toolbarColor", options.toolbarColor)
            put("secondaryToolbarColor", options.secondaryToolbarColor)
            put("navigationBarColor", options.navigationBarColor)
            put("navigationBarDividerColor", options.navigationBarDividerColor)
            put("transition", options.transition)
        }

        return JSONObject().apply {
            put("platform", platform)
            // The enum is written by name, for example "DEBUG".
            put("logLevel", logLevel.name)
            put("nativeOptions", nativeOptionsJO)
        }
    }
}
