package io.ionic.authconnect.android

import android.net.Uri
import java.net.URL
import org.json.JSONObject

fun fetchManifest(discoveryURL: String, logger: Logger?): JSONObject {
  if (discoveryURL.isEmpty()) throw AuthConnectErrors.ManifestError("Discovery Url is empty")
  val manifest: String
  try {
    val url = URL(discoveryURL)
    val connection = url.openConnection()
    // Both timeouts are in milliseconds, so a stalled discovery endpoint fails after about three
    // seconds per phase instead of hanging.
    connection.connectTimeout = 3000
    connection.readTimeout = 3000
    val inputStream = connection.getInputStream()
    manifest = inputStream.use { it.reader().readText() }
  } catch(error: Exception) {
    throw AuthConnectErrors.ManifestError("Could Not Fetch Manifest from Discovery Url: ${error.message}")
  }
  // Parse failures land here too, so malformed JSON surfaces as the same ManifestError as a
  // network failure.
  try {
    logger?.debug("Fetched Manifest", JSONObject(manifest))
    return JSONObject(manifest)
  } catch(error: Exception) {
    throw AuthConnectErrors.ManifestError("Could Not Fetch Manifest from Discovery Url: ${error.message}")
  }
}

fun buildURLParams(url: String, params: Map<String, String>): String {
  // appendQueryParameter percent-encodes each key and value; an empty map returns the parsed URL
  // unchanged.
  val builder = Uri.parse(url).buildUpon()
  params.forEach {
    builder.appendQueryParameter(it.key, it.value)
  }
  return builder.toString()
}
