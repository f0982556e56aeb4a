/*
 * Lets a Compose DisposableEffect return a result that, when the effect is disposed, removes the
 * observer from the given lifecycle.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver
) : DisposableEffectResult {
  override fun dispose() = lifecycle.removeObserver(observer)
}
