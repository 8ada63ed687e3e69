package gr.ixbera.qikstart.ui.screens

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private const val ARRIVAL_POLL_MS = 5_000L

internal class ArrivalTicker(private val tripId: Long?) {
    /**
     * Never returns on its own. It emits first, then waits 5 s, until the collecting coroutine is
     * cancelled.
     */
    suspend fun run(collector: FlowCollector<Long?>) {
        do {
            collector.emit(tripId)
            delay(ARRIVAL_POLL_MS)
        } while (true)
    }
}
