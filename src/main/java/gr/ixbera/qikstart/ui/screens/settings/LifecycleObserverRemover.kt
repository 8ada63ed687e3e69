package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes a lifecycle observer when the DisposableEffect leaves composition.
 */
class LifecycleObserverRemover : DisposableEffectResult {
  private val lifecycleOwner: LifecycleOwner
  private val observer: LifecycleEventObserver
  public constructor(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver,
  ) : super() {
    this.lifecycleOwner = lifecycleOwner
    this.observer = observer
  }

  /**
   * Runs when the effect leaves composition or its keys change. It removes the same observer
   * instance passed in, so the caller must hand over the exact object it added.
   */
  public override fun dispose() {
    this.lifecycleOwner.lifecycle.removeObserver(this.observer)
  }
}
