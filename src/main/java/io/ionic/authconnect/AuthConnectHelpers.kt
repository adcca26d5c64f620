/*
 * Converts plugin call JSON into the library's config, provider and auth-result types with Gson,
 * and packages a fresh PKCE key as JSON; a null parse result becomes InvalidArguments.
 */
package io.ionic.authconnect

import com.getcapacitor.JSObject
import com.google.gson.Gson

import io.ionic.authconnect.android.AuthConnectConfig
import io.ionic.authconnect.android.AuthResult
import io.ionic.authconnect.android.LogLevel
import io.ionic.authconnect.android.NativeOptions
import io.ionic.authconnect.android.PKCEKey
import io.ionic.authconnect.android.Provider

/**
 * Each call makes a new PKCEKey, so the challenge and verifier always come from the same key.
 */
internal fun getPKCEKeyAsJSObject(): JSObject {
    val key = PKCEKey()
    val obj = JSObject()
    obj.put("challenge", key.challenge)
    obj.put("verifier", key.verifier)
    return obj
}

internal fun getAuthResultFromJSObject(auth: JSObject): AuthResult {
    return Gson().fromJson(auth.toString(), AuthResult::class.java)
        ?: throw AuthConnectPluginErrors.InvalidArguments("Failed to parse Auth Result")
}

internal fun createConfigFromJSObject(config: JSObject): AuthConnectConfig {
    // A missing logLevel defaults to DEBUG; valueOf is case-sensitive and throws on names such as
    // debug.
    val logLevel = LogLevel.valueOf(config.getString("logLevel", "DEBUG")!!)
    // Without an android object, default NativeOptions are used.
    val nativeOptions = if (config.has("android")) {
        Gson().fromJson(config.getJSObject("android").toString(), NativeOptions::class.java)
            ?: throw AuthConnectPluginErrors.InvalidArguments("Failed to parse Native Options")
    } else {
        NativeOptions()
    }

    return AuthConnectConfig(logLevel = logLevel, options = nativeOptions)
}

internal fun createProviderFromJSObject(config: JSObject): Provider {
    return Gson().fromJson(config.toString(), Provider::class.java)
        ?: throw AuthConnectPluginErrors.InvalidArguments("Failed to parse Provider Config")
}
