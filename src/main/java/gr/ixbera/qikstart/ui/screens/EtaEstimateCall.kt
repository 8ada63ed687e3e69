package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.TripPointEntity
import gr.ixbera.qikstart.domain.compare.CarEtaEstimate
import gr.ixbera.qikstart.domain.compare.RideDestination

/**
 * Holds one point and destination. Each invoke makes a fresh liveEta call; nothing here is cached.
 */
internal class EtaEstimateCall(
    private val viewModel: RecordViewModel,
    private val point: TripPointEntity,
    private val dest: RideDestination,
) {
    suspend operator fun invoke(): CarEtaEstimate {
        // Live ETA from the latest recorded point to the ride's destination.
        return viewModel.container.carComparison.liveEta(
            point.latitude,
            point.longitude,
            dest,
        )
    }
}
