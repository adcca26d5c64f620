/*
 * Builds PKCE-style values from random bytes, SHA-256 hashes and unpadded URL-safe Base64, and
 * decodes that Base64 back into text.
 */
package io.ionic.authconnect.android

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

fun getRandom(length: Int): ByteArray {
  val random = SecureRandom()
  val random_bytes = ByteArray(length)
  random.nextBytes(random_bytes)
  return random_bytes
}

/**
 * length counts random bytes, not characters, so 32 bytes encode to 43 characters.
 */
fun getRandomString(length: Int): String {
  return encodeAsBase64(getRandom(length))
}

/**
 * Characters outside ASCII are replaced, not rejected.
 */
fun getASCIIBytes(value: String): ByteArray {
  return value.toByteArray(StandardCharsets.US_ASCII)
}

fun hashSHA256(input: ByteArray): ByteArray {
  val md: MessageDigest
  try {
    md = MessageDigest.getInstance("SHA-256")
    md.update(input, 0, input.size)
    return md.digest()
  } catch (noSuchAlgorithm: NoSuchAlgorithmException) {
    throw AuthConnectErrors.CryptoError("Failed to get SHA-256 signature")
  }
}

fun encodeAsBase64(bytes: ByteArray): String {
  return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}

/**
 * Hashes the verifier's ASCII bytes and encodes the digest, so the result is always 43 characters
 * long.
 */
fun generateCodeChallenge(verifier: String): String {
  return encodeAsBase64(hashSHA256(getASCIIBytes(verifier)))
}

/**
 * Bad Base64 makes Base64.decode throw. The decoded bytes are read as UTF-8.
 */
fun decodeFromBase64URL(input: String): String {
  return Base64.decode(
    input.toByteArray(),
    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
  ).toString(Charsets.UTF_8)
}
