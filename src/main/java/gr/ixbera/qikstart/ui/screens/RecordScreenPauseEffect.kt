package gr.ixbera.qikstart.ui.screens

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * LifecycleResumePauseEffect calls this result on pause and again on disposal.
 */
class RecordScreenPauseEffect(
  private val `$this$LifecycleResumePauseEffectScope`: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
  /**
   * This runs for both pause and disposal, so any step added here runs on either event.
   */
  override fun runPauseOrOnDisposeEffect() {
    // Nothing is cleaned up when the screen is paused or disposed.
    val owner: LifecycleOwner = `$this$LifecycleResumePauseEffectScope`
  }
}
