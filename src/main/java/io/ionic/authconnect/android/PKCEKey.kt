/*
 * Pairs a verifier from getRandomString(32) with a challenge computed from that verifier by
 * default.
 */
package io.ionic.authconnect.android

internal data class PKCEKey(
    val verifier: String = getRandomString(32),
    val challenge: String = generateCodeChallenge(verifier),
)
