package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.TripPointEntity
import gr.ixbera.qikstart.domain.RecordingState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class TripPointsForRecordingState(
    private val viewModel: RecordViewModel,
) : suspend (FlowCollector<List<TripPointEntity>>, RecordingState) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<List<TripPointEntity>>,
        state: RecordingState,
    ) {
        // Every state that carries a trip id observes that trip's points, so the route stays shown
        // while paused, pending end or finished.
        val source = when (state) {
            is RecordingState.Recording -> viewModel.container.trips.observePoints(state.tripId)
            is RecordingState.Paused -> viewModel.container.trips.observePoints(state.tripId)
            is RecordingState.Finished -> viewModel.container.trips.observePoints(state.tripId)
            is RecordingState.PendingEnd -> viewModel.container.trips.observePoints(state.tripId)
            // Idle emits one empty list, so collectors still get a value and any drawn route
            // clears.
            RecordingState.Idle -> flowOf(emptyList())
        }
        collector.emitAll(source)
    }
}
