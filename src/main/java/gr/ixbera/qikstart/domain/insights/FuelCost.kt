package gr.ixbera.qikstart.domain.insights

/**
 * Fuel spend summary.
 *
 * @property totalCost total fuel cost.
 * @property odometerSpanKm odometer distance covered, in kilometres.
 * @property litresPer100Km fuel consumption in litres per 100 km, or `null` when not available.
 */
data class FuelCost(
    val totalCost: Double,
    val odometerSpanKm: Double,
    val litresPer100Km: Double?,
)
