package gr.ixbera.qikstart.domain.insights

/**
 * Aggregate view of all ride history.
 */
data class Summary(
    val all: Totals,
    val thisMonth: Totals,
    val lastMonth: Totals,
    val weeks: List<Week>,
    val records: Records,
    val fuel: FuelCost?,
) {
    /** Total fuel cost divided by odometer span — null without fuel data or a positive span. */
    val costPerKm: Double?
        get() = fuel?.takeIf { it.odometerSpanKm > 0 }?.let { it.totalCost / it.odometerSpanKm }

    /**
     * Null whenever costPerKm is null; e.g. 60.0 cost over 1000 km gives 0.06, so 6.0 here.
     */
    val costPer100Km: Double?
        get() = costPerKm?.times(100.0)
}
