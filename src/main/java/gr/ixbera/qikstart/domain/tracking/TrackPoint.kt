package gr.ixbera.qikstart.domain.tracking

/**
 * The bit of a recorded point [TrackGaps] actually needs.
 */
data class TrackPoint(val atEpochMs: Long, val latitude: Double, val longitude: Double)
