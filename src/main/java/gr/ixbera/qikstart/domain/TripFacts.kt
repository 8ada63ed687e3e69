package gr.ixbera.qikstart.domain

/** The recorder's computed facts about a finished trip. */
data class TripFacts(
    val tripId: Long,
    val distanceMetres: Double,
    val movingSeconds: Long,
    val stoppedSeconds: Long,
    val maxSpeedKmh: Double,
    val avgSpeedKmh: Double,
    val stopCount: Int,
    val stoppedTotalSeconds: Long,
)
