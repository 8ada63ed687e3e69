package gr.ixbera.qikstart.domain.recording

/**
 * One [MotionBucket] summarises the accelerometer (+optional gyroscope) motion
 * across a fixed wall-clock window of a ride.
 *
 * It holds min / max / mean per axis rather than the raw sample stream, so its
 * size does not depend on the sample rate.
 *
 * Gyroscope fields are populated only when the sensor was active; otherwise
 * [gyroSampleCount] is 0 and the three gyro axes are [AxisStats.ZERO].
 */
data class MotionBucket(
    /** Wall-clock (epoch ms) at which this bucket started. */
    val atEpochMs: Long,
    /** Number of accelerometer samples folded into the accel axes. */
    val sampleCount: Int,
    /** Number of gyroscope samples folded into the gyro axes (0 if no gyro). */
    val gyroSampleCount: Int,
    val accelX: AxisStats,
    val accelY: AxisStats,
    val accelZ: AxisStats,
    val gyroX: AxisStats,
    val gyroY: AxisStats,
    val gyroZ: AxisStats,
)
