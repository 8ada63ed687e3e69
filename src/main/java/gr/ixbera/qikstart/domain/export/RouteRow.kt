package gr.ixbera.qikstart.domain.export

/**
 * One GPS point from a trip's route, flattened for export.
 */
data class RouteRow(
    val tripId: Long,
    val atEpochMs: Long,
    val latitude: Double,
    val longitude: Double,
    val speedMps: Float,
)
