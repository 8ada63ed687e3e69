package gr.ixbera.qikstart.domain.service

/**
 * Input for recording a visit: one header plus the line items chosen from the catalog.
 */
data class VisitDraft(
    val vehicleId: Long,
    val atEpochMs: Long,
    val odometerKm: Double,
    val garage: String? = null,
    val cost: Double? = null,
    val note: String? = null,
    val itemIds: List<Long> = emptyList(),
    /** Typed-in line items with no catalog entry. */
    val oneOffJobNames: List<String> = emptyList(),
) {
    /** Number of catalog jobs plus non-blank one-off jobs. */
    val jobCount: Int get() = itemIds.size + oneOffJobNames.count { it.isNotBlank() }
}
