package gr.ixbera.qikstart.domain.recording

import gr.ixbera.qikstart.domain.RecordingState

/**
 * Decides whether the display must be held awake right now.
 *
 * Any in-progress state (Recording, Paused, PendingEnd) keeps the screen on,
 * not just `Recording`. Idle and Finished release it and let the screen sleep.
 * When [enabled] is false the screen is never held.
 */
object ScreenAwake {
    fun shouldHold(state: RecordingState, enabled: Boolean): Boolean {
        // When disabled, this overrides every state.
        if (!enabled) return false
        // This when has no else, so every RecordingState subtype must be listed here.
        return when (state) {
            is RecordingState.Recording,
            is RecordingState.Paused,
            is RecordingState.PendingEnd -> true
            is RecordingState.Idle,
            is RecordingState.Finished -> false
        }
    }
}
