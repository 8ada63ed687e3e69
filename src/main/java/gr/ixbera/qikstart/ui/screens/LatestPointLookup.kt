package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.TripPointEntity
import gr.ixbera.qikstart.domain.RecordingState

internal class LatestPointLookup(
    private val viewModel: RecordViewModel,
    private val state: RecordingState,
) {
    suspend operator fun invoke(): TripPointEntity? {
        // Only Recording and Paused carry a trip id. Any other state asks for trip 0L.
        val id = when (state) {
            is RecordingState.Recording -> state.tripId
            is RecordingState.Paused -> state.tripId
            else -> 0L
        }
        return viewModel.container.trips.latestPoint(id)
    }
}
