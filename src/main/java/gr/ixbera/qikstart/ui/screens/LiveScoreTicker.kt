package gr.ixbera.qikstart.ui.screens

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Recompute the live riding score while a ride is in progress: on a cadence,
 * against the persisted points so far.
 */
private const val LIVE_SCORE_REFRESH_MS = 2_000L

internal class LiveScoreTicker(private val tripId: Long?) {
    /**
     * Loops until cancelled. It emits before delaying, so the first score refresh is immediate and
     * later ones come every 2 s.
     */
    suspend fun run(collector: FlowCollector<Long?>) {
        do {
            collector.emit(tripId)
            delay(LIVE_SCORE_REFRESH_MS)
        } while (true)
    }
}
