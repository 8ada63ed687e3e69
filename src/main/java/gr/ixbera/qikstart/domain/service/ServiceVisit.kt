package gr.ixbera.qikstart.domain.service

/**
 * The header of one visit to a garage: date · km · garage · note.
 *
 * [createdAtEpochMs] is recording metadata (not the service [atEpochMs]): when this entry was
 * logged. 0 means unknown.
 */
data class ServiceVisit(
    val id: Long,
    val atEpochMs: Long,
    val odometerKm: Double,
    val garage: String? = null,
    val cost: Double? = null,
    val note: String? = null,
    val createdAtEpochMs: Long = 0L,
)
