package gr.ixbera.qikstart.data.model

import kotlinx.serialization.Serializable

/** A recorded trip with its stops and riding events. */
@Serializable
data class Trip(
    val id: Long = 0,
    val vehicleId: Long,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long? = null,
    val distanceMetres: Double = 0.0,
    val movingSeconds: Long = 0,
    val stoppedSeconds: Long = 0,
    val maxSpeedKmh: Double = 0.0,
    val avgSpeedKmh: Double = 0.0,
    val stops: List<TripStop> = emptyList(),
    val events: List<RidingEvent> = emptyList(),
    val qualityScore: Int? = null,
    val note: String? = null,
)
