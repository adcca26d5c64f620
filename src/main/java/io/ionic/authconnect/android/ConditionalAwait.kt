/*
 * Suspends until a state flow's value meets a condition, and returns the current value at once if
 * it already does.
 */
package io.ionic.authconnect.android

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal class ConditionalAwait<T>(
  private val stateFlow: StateFlow<T>,
  private val condition: (T) -> Boolean
) {
  suspend fun await(): T {
    val curState = stateFlow.value

    return if (condition(curState))
      curState
    else
      stateFlow.first(condition)
  }
}
