package gr.ixbera.qikstart.domain.service

/**
 * Km and date legs are tracked separately. For example, remainingKm -350.0 gives overdueByKm
 * 350.0, while remainingKm 0.0 gives null.
 */
data class ServiceStatus(
    val item: ServiceItem,
    val state: ServiceState,
    val lastService: ServiceRecord?,
    val currentOdometerKm: Double?,
    val nextDueKm: Double? = null,
    val nextDueAtMs: Long? = null,
    /** km until the next due point; negative once that point has passed. */
    val remainingKm: Double? = null,
    /** Whole days until the next due date; negative once it has passed. */
    val remainingDays: Long? = null,
) {
    /** How many km past due, only when the km leg is overdue. */
    val overdueByKm: Double? get() = remainingKm?.takeIf { it < 0.0 }?.let { -it }

    /** How many days past due, only when the date leg is overdue. */
    val overdueByDays: Long? get() = remainingDays?.takeIf { it < 0L }?.let { -it }
}
