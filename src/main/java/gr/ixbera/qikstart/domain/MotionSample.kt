package gr.ixbera.qikstart.domain

/**
 * One accelerometer reading plus nullable gyroscope/magnetometer readings.
 * Absent channels pass through as null.
 */
data class MotionSample(
    val atEpochMs: Long,
    val accelerometer: FloatArray,
    val gyroscope: FloatArray?,
    val magnetometer: FloatArray?,
)
