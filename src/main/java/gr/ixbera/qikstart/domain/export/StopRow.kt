package gr.ixbera.qikstart.domain.export

/**
 * One stop event, flattened for export.
 *
 * [latitude] / [longitude] are null when the stop has no known position.
 * [label] is the stop's own label, if any.
 */
data class StopRow(
    val tripId: Long,
    val startedAtEpochMs: Long,
    val durationSeconds: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val label: String? = null,
)
