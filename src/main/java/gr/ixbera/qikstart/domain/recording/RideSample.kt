package gr.ixbera.qikstart.domain.recording

/** One sample contributed to a recording's path and current speed. */
data class RideSample(
    val atMs: Long,
    val lat: Double,
    val lon: Double,
    val speedMps: Float,
)
