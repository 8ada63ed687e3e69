package gr.ixbera.qikstart.domain

/**
 * One GPS fix. Altitude, speed, bearing and horizontal accuracy are null when the
 * source doesn't provide them.
 */
data class LocationFix(
    val atEpochMs: Long,
    val latitude: Double,
    val longitude: Double,
    val altitudeMetres: Double?,
    val speedMetresPerSecond: Float?,
    val bearingDegrees: Float?,
    val horizontalAccuracyMetres: Float?,
)
