package gr.ixbera.qikstart.domain

import gr.ixbera.qikstart.domain.compare.RideDestination
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Only recoverOpenTrip and facts return results; the other calls report through state.
 */
interface TripRecorder {
    /**
     * As a StateFlow it always holds a value, so new collectors see the current state at once.
     */
    val state: StateFlow<RecordingState>

    /** Live lean magnitude. */
    val leanDegrees: StateFlow<Float>

    /**
     * A plain Flow, not a StateFlow like the other members.
     */
    fun observeConfig(): Flow<AutoEndConfig>

    /** Begin recording a trip for [vehicleId]. */
    suspend fun start(vehicleId: Long, pillionName: String? = null, destination: RideDestination? = null)

    /** End the current trip now. */
    suspend fun stopManually()

    /** Acknowledge a finished trip. */
    suspend fun acknowledgeFinished()

    /** Recovers a trip left open, if any; false when there was nothing to recover. */
    suspend fun recoverOpenTrip(): Boolean

    /** Undo during the debounce window. */
    suspend fun undoPendingEnd()

    /** Finalizes the pending end immediately. */
    suspend fun finishPendingEndNow()

    /** Discards the pending end. */
    suspend fun discardPendingEnd()

    /** Facts of the given trip. */
    suspend fun facts(tripId: Long): TripFacts?

    /** Pause the running recording. */
    suspend fun pause()

    /** Continue a paused recording. */
    suspend fun resume()
}
