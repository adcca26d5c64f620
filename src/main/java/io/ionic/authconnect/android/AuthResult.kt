/*
 * Holds the tokens from a token response, along with the provider and config that produced them,
 * and turns them into JSON. Call initWithToken before toJSONObject, because toJSONObject reads
 * lateinit fields, and reading one that was never set throws.
 */
package io.ionic.authconnect.android

import com.google.gson.Gson
import org.json.JSONObject

data class AuthResult(var provider: Provider, var config: AuthConnectConfig) {
  lateinit var accessToken: String
  var expiresIn: Int = 0
  lateinit var idToken: String
  private var receivedAt: Int = 0
  lateinit var refreshToken: String
  var scope: String? = null
  private lateinit var tokenType: String
  var rawResult: String = ""

  fun initWithToken(token: JSONObject) {
    // Seconds since the epoch, truncated to Int.
    receivedAt = (System.currentTimeMillis() / 1000).toInt()
    // Each missing key falls back to an empty string or zero, so this call sets every lateinit
    // field.
    accessToken = token.optString("access_token", "")
    expiresIn = token.optInt("expires_in", 0)
    tokenType = token.optString("token_type", "")
    refreshToken = token.optString("refresh_token", "")
    idToken = token.optString("id_token", "")
    scope = token.optString("scope")
  }

  /**
   * Lets a caller test refreshToken without reading it, which would throw if it was never set.
   */
  fun isRefreshTokenInitialized(): Boolean {
    return ::refreshToken.isInitialized
  }

  fun toJSONObject(): JSONObject {
    val map = JSONObject()
    // Gson turns provider and config into JSON text, which is parsed again so they nest as
    // objects.
    map.put("provider", JSONObject(Gson().toJson(provider)))
    map.put("config", JSONObject(Gson().toJson(config)))
    map.put("accessToken", accessToken)
    map.put("receivedAt", receivedAt)
    map.put("expiresIn", expiresIn)
    map.put("tokenType", tokenType)
    map.put("refreshToken", refreshToken)
    map.put("idToken", idToken)
    map.put("scope", scope)
    map.put("rawResult", rawResult)
    return map
  }

  /**
   * Decodes only the second dot-separated part, so for "h.p.s" the result is p as JSON, and the
   * signature is never checked.
   */
  fun parseToken(token: String): JSONObject {
    val parts = token.split(".")
    if (parts.size < 2) {
      throw AuthConnectErrors.TokenError("Invalid token... missing header or payload")
    }
    val payload = decodeFromBase64URL(parts[1])
    return JSONObject(payload)
  }
}
