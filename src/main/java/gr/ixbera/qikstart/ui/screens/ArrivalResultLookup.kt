package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.compare.CarResult

internal class ArrivalResultLookup(
    private val viewModel: RecordViewModel,
    private val tripId: Long?,
) {
    /**
     * Throws NullPointerException when tripId is null, so build this only for a known trip.
     */
    suspend operator fun invoke(): CarResult = viewModel.container.carComparison.resultFor(tripId!!)
}
