package gr.ixbera.qikstart.domain.export

import gr.ixbera.qikstart.domain.recording.AxisStats

/**
 * A trip's motion-sample summary, flattened for export.
 *
 * Carries per-axis stats for the accelerometer and the gyroscope.
 */
data class MotionRow(
    val tripId: Long,
    val atEpochMs: Long,
    val sampleCount: Int,
    val gyroSampleCount: Int,

    val accelX: AxisStats,
    val accelY: AxisStats,
    val accelZ: AxisStats,

    val gyroX: AxisStats,
    val gyroY: AxisStats,
    val gyroZ: AxisStats,
)
