/*
 * Holds the ride's start point and movement timing, which AutoEndPolicy reads and replaces by copy
 * on each update.
 */
package gr.ixbera.qikstart.domain.recording

data class AutoEndState(
    val startLat: Double,
    val startLon: Double,
    val startedAtMs: Long,
    val lastMovementAtMs: Long,
    val stationarySinceMs: Long? = null,
    val ended: Boolean = false,
) {
    fun distanceFromStartMetres(lat: Double, lon: Double): Double =
        Geo.distanceMetres(startLat, startLon, lat, lon)
}
