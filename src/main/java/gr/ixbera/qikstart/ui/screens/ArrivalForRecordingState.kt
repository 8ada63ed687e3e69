package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.RecordingState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

internal class ArrivalForRecordingState : suspend (FlowCollector<Long?>, RecordingState) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<Long?>,
        state: RecordingState,
    ) {
        // Every state except Idle has a trip id, so only Idle maps to null.
        val tripId = when (state) {
            is RecordingState.Recording -> state.tripId
            is RecordingState.Paused -> state.tripId
            is RecordingState.Finished -> state.tripId
            is RecordingState.PendingEnd -> state.tripId
            RecordingState.Idle -> null
        }
        // Emits exactly one value per state: the trip id, or a single null when idle.
        val source = tripId?.let { id: Long ->
            flow<Long?> { emit(id) }
        } ?: flowOf<Long?>(null)
        collector.emitAll(source)
    }
}
