package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.RecordingState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Fires on every recording-state change. Besides capturing a [RecordingState.Finished]
 * ride's facts, this is also where the *Beat the car* ask is opened and cleared:
 *
 *  * A ride that started with a destination picked opens the ask exactly **once**, via
 *    a transition to [RecordingState.Recording] for that trip. It is re-opened only if
 *    the recorder moves on to a *different* trip, so a same-trip event can't replace an
 *    answer you've already given.
 *  * A [RecordingState.Finished] trip, or a change back to [RecordingState.Idle] from a
 *    non-Idle state, clears the whole ask, so it can't leak into the next ride.
 *
 * The ride's destination ([rideDestination]) is cleared on that same transition, so it
 * survives pauses and any state flicker *within* a ride but can't leak into the next one.
 */
internal class RecordStateCollector(
    private val viewModel: RecordViewModel,
) : FlowCollector<RecordingState> {
    /**
     * Runs on every state emission. The clear must run before the open check, and previousState
     * must be written last, or the Idle edge check reads the wrong state.
     */
    override suspend fun emit(state: RecordingState) {
        // Recording and Paused keep whatever facts are already loaded, so a pause doesn't blank
        // the finished-ride card.
        viewModel._finishedFacts.value = when (state) {
            // Load on Finished; clear on Idle; and hold steady through flickers.
            is RecordingState.Finished -> viewModel.container.recorder.facts(state.tripId)
            RecordingState.Idle -> null
            else -> viewModel._finishedFacts.value
        }
        // Clear the ride-local ask once a ride is winding down — a finished ride,
        // or a change back to Idle from a non-Idle state.
        val fellToIdle = state is RecordingState.Idle &&
            viewModel.previousState !is RecordingState.Idle
        if (state is RecordingState.Finished || fellToIdle) {
            viewModel._shareThisRide.value = false
            viewModel._joinCode.value = ""
            viewModel._joinProblem.value = null
            viewModel._beatTheCar.value = false
            viewModel._destinationId.value = null
            viewModel._liveEstimateMinutes.value = null
            // Clearing the destination here also stops a later Recording for a new trip from
            // reopening the ask unless a destination is picked again.
            viewModel.rideDestination = null
            viewModel.askingTripId = null
        }
        // Open the car/bike ask when a destination-picked ride is recording. Keyed on
        // the trip, not the Recording edge, so a flicker or pause can't replace an
        // answer you've already given; a *new* trip re-opens it.
        if (state is RecordingState.Recording && viewModel.rideDestination != null &&
            state.tripId != viewModel.askingTripId
        ) {
            viewModel.askingTripId = state.tripId
            viewModel.container.carComparison.beginAsking(state.tripId)
        }
        // This must stay last: fellToIdle reads the previous emission, so writing it earlier would
        // make every Idle look like a repeat and skip the clear.
        viewModel.previousState = state
    }
}
