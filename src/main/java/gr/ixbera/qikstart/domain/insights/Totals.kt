/*
 * Sums a list of trip stats into one totals record: ride count, distance, moving and stopped time
 * and stops are added, and top speed is the single fastest trip's.
 */
package gr.ixbera.qikstart.domain.insights

data class Totals(
    val rides: Int = 0,
    val distanceMetres: Double = 0.0,
    val movingSeconds: Long = 0L,
    val stoppedSeconds: Long = 0L,
    val stopCount: Int = 0,
    val maxSpeedKmh: Double = 0.0,
) {
    val totalSeconds: Long get() = movingSeconds + stoppedSeconds

    companion object {
        /**
         * An empty list gives all zeros, since maxOfOrNull returns null and falls back to 0.0.
         */
        fun of(trips: List<TripStats>) = Totals(
            rides = trips.size,
            distanceMetres = trips.sumOf { it.distanceMetres },
            movingSeconds = trips.sumOf { it.movingSeconds },
            stoppedSeconds = trips.sumOf { it.stoppedSeconds },
            stopCount = trips.sumOf { it.stopCount },
            maxSpeedKmh = trips.maxOfOrNull { it.maxSpeedKmh } ?: 0.0,
        )
    }
}
