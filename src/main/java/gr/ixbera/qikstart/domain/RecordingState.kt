package gr.ixbera.qikstart.domain

/** What auto-recording is doing. */
sealed interface RecordingState {

    /** Not recording — waiting for movement. */
    data object Idle : RecordingState

    /** A trip is being recorded. */
    data class Recording(
        val tripId: Long,
        val startedAtMs: Long,
        val distanceMetres: Double,
        val movingSeconds: Long,
        val stoppedSeconds: Long,
        val maxSpeedMps: Float,
        val currentSpeedMps: Float,
        val stopCount: Int,
    ) : RecordingState

    /** Manually paused recording, held until resume. */
    data class Paused(
        val tripId: Long,
        val startedAtMs: Long,
        val distanceMetres: Double,
        val movingSeconds: Long,
        val stoppedSeconds: Long,
        val maxSpeedMps: Float,
        val stopCount: Int,
        val pausedAtMs: Long,
    ) : RecordingState

    /** Trip has ended; debounce window during which the end can still be undone. */
    data class PendingEnd(
        val tripId: Long,
        val endedAtMs: Long,
        val secondsRemaining: Int,
    ) : RecordingState

    /** A trip just completed — shown until acknowledged. */
    data class Finished(val tripId: Long) : RecordingState
}
