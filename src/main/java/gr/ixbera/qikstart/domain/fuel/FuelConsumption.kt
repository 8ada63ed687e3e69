package gr.ixbera.qikstart.domain.fuel

object FuelConsumption {

    /**
     * A closed measurement window: one full tank, everything after it, and the
     * full tank that closed it.
     */
    data class Segment(
        val fromOdometerKm: Double,
        val toOdometerKm: Double,
        val distanceKm: Double,
        /** Fuel metered in the window, *including* the closing full tank. */
        val litres: Double,
        val cost: Double,
        val lPer100Km: Double,
        val costPerKm: Double,
        val fromEpochMs: Long,
        val toEpochMs: Long,
        /** Partial top-ups inside the window. */
        val partialFillsInside: Int,
    )

    /**
     * Partial fills logged since the last full tank that no full tank has
     * closed yet.
     */
    data class Pending(
        val sinceOdometerKm: Double,
        val sinceEpochMs: Long,
        val litres: Double,
        val cost: Double,
        val distanceKm: Double,
        val partialFills: Int,
    )

    data class Summary(
        /** Ordered by odometer, oldest first. */
        val segments: List<Segment>,
        val latest: Segment?,
        val averageLPer100Km: Double?,
        val averageCostPerKm: Double?,
        /** Null when no partial fill follows the last full tank. */
        val pending: Pending?,
        /** Litres logged before any full tank existed — excluded from segments. */
        val litresBeforeFirstFullTank: Double,
        val needsFirstFullTank: Boolean,
    ) {
        val hasAnyMeasurement: Boolean get() = segments.isNotEmpty()
    }

    fun summarise(fills: List<FuelFill>): Summary {
        // Order by odometer, never by insertion order.
        val byOdometer = fills
            .filter { it.litres > 0 && it.odometerKm > 0 }
            .sortedBy { it.odometerKm }
        // Only fills with positive litres and odometer count. With none, needsFirstFullTank stays
        // false.
        if (byOdometer.isEmpty()) {
            return Summary(
                segments = emptyList(), latest = null,
                averageLPer100Km = null, averageCostPerKm = null,
                pending = null, litresBeforeFirstFullTank = 0.0,
                needsFirstFullTank = false,
            )
        }

        val segments = mutableListOf<Segment>()
        var startOdometer: Double? = null
        var startEpoch = 0L
        var litres = 0.0
        var cost = 0.0
        var partials = 0
        var litresBeforeFirstFullTank = 0.0

        for (fill in byOdometer) {
            if (fill.isFullTank) {
                val windowStartKm = startOdometer
                if (windowStartKm != null) {
                    // Both the partial top-ups and the closing fill refill fuel burned inside the
                    // window. Example: a full tank at 10000 km, 10 L partial, then 25 L full at
                    // 10500 km gives 35 L over 500 km, or 7.0 L/100 km.
                    val windowLitres = litres + fill.litres
                    val windowCost = cost + fill.totalCost
                    val distance = fill.odometerKm - windowStartKm
                    // Full tanks at the same odometer give zero distance, so no segment is
                    // recorded. The window still reopens below and its litres are dropped.
                    if (distance > 0.0) {
                        segments += Segment(
                            fromOdometerKm = windowStartKm,
                            toOdometerKm = fill.odometerKm,
                            distanceKm = distance,
                            litres = windowLitres,
                            cost = windowCost,
                            lPer100Km = (windowLitres / distance) * 100.0,
                            costPerKm = windowCost / distance,
                            fromEpochMs = startEpoch,
                            toEpochMs = fill.filledAtEpochMs,
                            partialFillsInside = partials,
                        )
                    }
                }
                // A full tank always opens the next window.
                startOdometer = fill.odometerKm
                startEpoch = fill.filledAtEpochMs
                litres = 0.0; cost = 0.0; partials = 0
            } else if (startOdometer == null) {
                // Fuel burned before the first full tank can't be measured, so these litres are
                // only reported separately.
                litresBeforeFirstFullTank += fill.litres
            } else {
                litres += fill.litres
                cost += fill.totalCost
                partials++
            }
        }

        // Pending exists only when partial fills follow the last full tank.
        val pending = if (startOdometer != null && partials > 0) {
            // Distance runs to the highest odometer logged, never below zero.
            Pending(
                sinceOdometerKm = startOdometer,
                sinceEpochMs = startEpoch,
                litres = litres,
                cost = cost,
                distanceKm = (byOdometer.maxOf { it.odometerKm } - startOdometer)
                    .coerceAtLeast(0.0),
                partialFills = partials,
            )
        } else {
            null
        }

        // Averages are distance-weighted across completed segments only.
        val totalDistance = segments.sumOf { it.distanceKm }
        // This is weighted by distance. Segments of 35 L/500 km and 10 L/100 km average 45 L/600
        // km = 7.5 L/100 km, not the 8.5 mean of the two rates.
        val totalLitres = segments.sumOf { it.litres }
        val totalCost = segments.sumOf { it.cost }

        return Summary(
            segments = segments,
            latest = segments.lastOrNull(),
            averageLPer100Km = if (totalDistance > 0) (totalLitres / totalDistance) * 100.0 else null,
            averageCostPerKm = if (totalDistance > 0) totalCost / totalDistance else null,
            pending = pending,
            litresBeforeFirstFullTank = litresBeforeFirstFullTank,
            needsFirstFullTank = startOdometer == null,
        )
    }
}
