package gr.ixbera.qikstart.domain.service

/** A single odometer reading (km) taken at [atEpochMs]. */
data class OdometerReading(
    val id: Long,
    val atEpochMs: Long,
    val readingKm: Double,
)
