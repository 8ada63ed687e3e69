package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.RecordingState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

internal class LiveScoreForRecordingState : suspend (FlowCollector<Any?>, RecordingState) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        state: RecordingState,
    ) {
        // Only an active recording counts; paused, pending-end and finished states behave like
        // Idle and emit null.
        val recording = state as? RecordingState.Recording
        val source = recording?.tripId?.let { id: Long ->
            flow<Any?> { emit(null) }
        } ?: flowOf(null)
        collector.emitAll(source)
    }
}
