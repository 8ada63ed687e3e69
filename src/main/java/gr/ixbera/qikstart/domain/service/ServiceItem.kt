package gr.ixbera.qikstart.domain.service

/**
 * One service-book line for a machine, with an optional mileage interval in kilometres
 * and/or a date interval in days. A null interval means that dimension is not tracked.
 */
data class ServiceItem(
    val id: Long,
    val name: String,
    val intervalKm: Int? = null,
    val intervalDays: Int? = null,
    val sortOrder: Int = 0,
)
