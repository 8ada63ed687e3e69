/*
 * Holds one trip's figures, where total duration is moving plus stopped seconds; Totals.of adds
 * these across trips.
 */
package gr.ixbera.qikstart.domain.insights

data class TripStats(
    val id: Long,
    val startedAtEpochMs: Long,
    val distanceMetres: Double,
    val movingSeconds: Long,
    val stoppedSeconds: Long,
    val maxSpeedKmh: Double,
    val avgSpeedKmh: Double,
    val stopCount: Int,
) {
    val totalSeconds: Long get() = movingSeconds + stoppedSeconds
}
