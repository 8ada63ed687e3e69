package gr.ixbera.qikstart.domain.service

/** A [ServiceItem] with when it was last done, by odometer km and by time. */
data class ChecklistRow(
    val item: ServiceItem,
    val lastDoneKm: Double? = null,
    val lastDoneAtMs: Long? = null,
)
