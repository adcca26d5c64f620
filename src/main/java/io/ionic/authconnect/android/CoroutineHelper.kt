/*
 * Shorthand that wraps the receiver flow in ConditionalAwait and awaits it.
 */
package io.ionic.authconnect.android

import kotlinx.coroutines.flow.StateFlow

internal suspend fun <T> StateFlow<T>.conditionalAwait(condition: (T) -> Boolean): T {
  return ConditionalAwait(this, condition).await()
}
