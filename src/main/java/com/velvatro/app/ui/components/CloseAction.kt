/*
 * Invokes whatever close lambda the state holds at call time, not the one held at creation.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.State

internal class CloseAction(
  private val close: State<() -> Unit>
) {
  fun perform() = close.value.invoke()
}

internal fun bridgeClose(close: State<() -> Unit>) = CloseAction(close).perform()
