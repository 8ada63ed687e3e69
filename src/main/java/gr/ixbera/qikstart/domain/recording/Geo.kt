/*
 * Great-circle distance on a spherical Earth, which AutoEndState uses to measure how far a ride is
 * from its start.
 */
package gr.ixbera.qikstart.domain.recording

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Haversine distance in metres between two coordinates given in degrees. */
    fun distanceMetres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val latitudeDelta = Math.toRadians(lat2 - lat1)
        val longitudeDelta = Math.toRadians(lon2 - lon1)
        val a = sin(latitudeDelta / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(longitudeDelta / 2).pow(2)
        // Clamping sqrt(a) to 1 keeps asin in its domain when rounding pushes a slightly above 1
        // for nearly antipodal points.
        return 2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(a)))
    }
}
