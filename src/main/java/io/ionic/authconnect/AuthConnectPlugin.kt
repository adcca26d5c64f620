/*
 * Exposes the Android auth library to the Capacitor JavaScript layer: each plugin method reads
 * arguments from the call, converts them with the helper functions, invokes the shared AuthConnect
 * object and resolves with JSON. setup must run first, since every method except fetchManifest,
 * getPKCEKey and getRandomString checks isAuthInitialized and otherwise fails with NotSetup.
 * Errors are caught per method and turned into a rejection carrying the exception's localized
 * message, except in the two availability checks, which resolve false instead. The caller passes
 * the auth result in on each token call, and the plugin class holds no session fields of its own.
 */
package io.ionic.authconnect

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import io.ionic.authconnect.android.AuthConnect
import io.ionic.authconnect.android.TokenType
import io.ionic.authconnect.android.fetchManifest
import io.ionic.authconnect.android.getRandomString

import kotlinx.coroutines.runBlocking

@CapacitorPlugin(name = "AuthConnect")
class AuthConnectPlugin : Plugin() {

    @PluginMethod()
    fun fetchManifest(call: PluginCall) {
        try {
            val url = call.getString("discoveryUrl") ?: throw AuthConnectPluginErrors.InvalidArguments("discoveryUrl is missing")
            // The logger is passed only once setup has run, so this call also works before setup,
            // with null as the logger.
            val manifest = fetchManifest(url, if (AuthConnect.isAuthInitialized()) AuthConnect.logger else null)
            call.resolve(JSObject.fromJSONObject(manifest))
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun getPKCEKey(call: PluginCall) {
        try {
            val key = getPKCEKeyAsJSObject()
            call.resolve(key)
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun getRandomString(call: PluginCall) {
        try {
            // A missing length rejects here before any string is generated.
            val length = call.getInt("length") ?: throw AuthConnectPluginErrors.InvalidArguments("length is missing")
            val random = getRandomString(length)
            val obj = JSObject()
            obj.put("random", random)
            call.resolve(obj)
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun getConfig(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            // The platform is set on the object returned by AuthConnect.config before serializing,
            // so the reported config always says capacitor.
            val config = AuthConnect.config
            config.platform = "capacitor"
            call.resolve(JSObject.fromJSONObject(config.toJSONObject()))
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun setup(call: PluginCall) {
        try {
            // platform is assigned before init, so the config handed to the library already
            // carries it.
            val config = createConfigFromJSObject(call.getObject("config"))
            config.platform = "capacitor"
            AuthConnect.init(config)
            call.resolve()
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun login(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            // The authorization provider and the token provider are parsed with the same helper; a
            // missing or unparsable object rejects before any login starts.
            val provider = createProviderFromJSObject(call.getObject("provider"))
            val tokenProvider = createProviderFromJSObject(call.getObject("tokenProvider"))

            // runBlocking holds the plugin call's thread until the suspending login finishes, and
            // resolve happens inside it; a null login result throws through the not-null assertion
            // and is rejected by the catch.
            runBlocking {
                val result = AuthConnect.login(context, provider, tokenProvider)!!
                call.resolve(JSObject.fromJSONObject(result.toJSONObject()))
            }
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun logout(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val authResult = getAuthResultFromJSObject(call.getObject("auth"))

            // Resolves with no data once logout returns.
            AuthConnect.logout(context, authResult)
            call.resolve()
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun getToken(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val tokenTypeString = call.getString("tokenType") ?: throw AuthConnectPluginErrors.InvalidArguments("Token type is missing")
            // Matching uppercases the input and compares it to enum names, so a constant named X
            // would match x or X; anything unmatched gives null and the InvalidArguments below.
            val tokenType = TokenType.values().find { it.name == tokenTypeString.uppercase() }

            if (tokenType == null) {
                throw AuthConnectPluginErrors.InvalidArguments("Invalid token type")
            }

            val authResult = getAuthResultFromJSObject(call.getObject("auth"))

            val token = AuthConnect.getToken(tokenType, authResult)
            val obj = JSObject()
            obj.put("token", token)
            call.resolve(obj)
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun decodeToken(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val tokenTypeString = call.getString("tokenType") ?: throw AuthConnectPluginErrors.InvalidArguments("Token type is missing")
            // Uses the same case-insensitive token type lookup as getToken, and the decoded token
            // is wrapped as a JSObject.
            val tokenType = TokenType.values().find { it.name == tokenTypeString.uppercase() }

            if (tokenType == null) {
                throw AuthConnectPluginErrors.InvalidArguments("Invalid token type")
            }

            val authResult = getAuthResultFromJSObject(call.getObject("auth"))

            val decoded = AuthConnect.decodeToken(tokenType, authResult)
            call.resolve(JSObject.fromJSONObject(decoded))
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun getAccessTokenExpiration(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val authResult = getAuthResultFromJSObject(call.getObject("auth"))

            // The expiration value is put under expiration exactly as the library returns it, with
            // no conversion here.
            val expiration = AuthConnect.getAccessTokenExpiration(authResult)
            val obj = JSObject()
            obj.put("expiration", expiration)
            call.resolve(obj)
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun isAccessTokenExpired(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val authResult = getAuthResultFromJSObject(call.getObject("auth"))

            // Resolves with the library's boolean under expired; setup and parse errors reject
            // rather than reporting false.
            val expired = AuthConnect.isAccessTokenExpired(authResult)
            val obj = JSObject()
            obj.put("expired", expired)
            call.resolve(obj)
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun isRefreshTokenAvailable(call: PluginCall) {
        // The result object is created outside the try so the catch can still fill it; any
        // failure, including NotSetup or a bad auth object, resolves available false and never
        // rejects.
        val obj = JSObject()
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val authResult = getAuthResultFromJSObject(call.getObject("auth"))

            val available = AuthConnect.isRefreshTokenAvailable(authResult)
            obj.put("available", available)

        } catch (ex: Exception) {
            obj.put("available", false)
        }

        call.resolve(obj)
    }

    @PluginMethod()
    fun isAccessTokenAvailable(call: PluginCall) {
        // Same never-reject pattern as isRefreshTokenAvailable: every error becomes available
        // false.
        val obj = JSObject()
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val authResult = getAuthResultFromJSObject(call.getObject("auth"))
            val available = AuthConnect.isAccessTokenAvailable(authResult)
            obj.put("available", available)
        } catch (ex: Exception) {
            obj.put("available", false)
        }

        call.resolve(obj)
    }

    @PluginMethod()
    fun refreshSession(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val authResult = getAuthResultFromJSObject(call.getObject("auth"))

            // Blocks the calling thread until the suspending refresh completes, then resolves with
            // the returned auth result as JSON.
            runBlocking {
                val result = AuthConnect.refreshSession(authResult)
                call.resolve(JSObject.fromJSONObject(result.toJSONObject()))
            }
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod()
    fun expire(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized()) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val authResult = getAuthResultFromJSObject(call.getObject("auth"))

            // expireSession is called without runBlocking, unlike refreshSession, and the returned
            // auth result is sent back as JSON.
            val result = AuthConnect.expireSession(authResult)
            call.resolve(JSObject.fromJSONObject(result.toJSONObject()))
        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }
}
