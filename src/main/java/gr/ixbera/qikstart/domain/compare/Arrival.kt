package gr.ixbera.qikstart.domain.compare

import gr.ixbera.qikstart.domain.recording.Geo

/**
 * Detects "the driver has arrived at the destination" from raw GPS.
 *
 * Pure — no Android types.
 */
object Arrival {
    /** How close counts as "there", in metres. */
    const val RADIUS_METRES = 75.0

    /**
     * The boundary is inclusive, so a fix exactly 75 m away counts as arrived. It uses the same
     * distance call as metresApart, so the two always agree.
     */
    fun hasArrived(latitude: Double, longitude: Double, destLatitude: Double, destLongitude: Double): Boolean =
        withinRadius(Geo.distanceMetres(latitude, longitude, destLatitude, destLongitude))

    /** Single boundary, shared by [hasArrived] and by callers that already have the distance in hand. */
    fun withinRadius(metres: Double): Boolean = metres <= RADIUS_METRES

    /** How far the fix is from the destination, in metres. */
    fun metresApart(latitude: Double, longitude: Double, destLatitude: Double, destLongitude: Double): Double =
        Geo.distanceMetres(latitude, longitude, destLatitude, destLongitude)
}
