package gr.ixbera.qikstart.domain.export

/**
 * One service visit, flattened for export.
 *
 * [garage] and [cost] are null when the visit didn't record them.
 */
data class ServiceVisitRow(
    val atEpochMs: Long,
    val odometerKm: Double,
    val garage: String? = null,
    val cost: Double? = null,
    val jobCount: Int = 0,
    val note: String? = null,
)
