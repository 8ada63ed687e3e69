package gr.ixbera.qikstart.data.repository

import gr.ixbera.qikstart.data.local.FuelEntryEntity
import gr.ixbera.qikstart.data.local.TripEntity
import gr.ixbera.qikstart.data.local.TripStopTotals
import gr.ixbera.qikstart.domain.fuel.FuelConsumption
import gr.ixbera.qikstart.domain.insights.FuelCost
import gr.ixbera.qikstart.domain.insights.Insights
import gr.ixbera.qikstart.domain.insights.Summary
import gr.ixbera.qikstart.domain.insights.TripStats
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The trip and fuel numbers Insights shows.
 *
 * Completed trips are folded against their stop totals, then [Insights.summarise] rolls the whole
 * history into a [Summary]. [build] is pure over already-fetched rows; [observeSummary] is the
 * reactive stream that recomputes whenever a trip, a stop, or a fuel entry changes; [observeStats]
 * is the light version — per-trip rows with no fuel lookup.
 */
class StatsRepository(
    private val trips: TripRepository,
    private val fuel: FuelRepository,
) {
    /**
     * combine emits only once all three flows have emitted, and the clock is read per emission, so
     * the summary's "now" moves only when a trip, stop or fuel entry changes.
     */
    fun observeSummary(zone: ZoneId): Flow<Summary> = combine(
        trips.observeCompleted(),
        trips.observeStopTotals(),
        fuel.observeAll(),
    ) { tripRows, stopTotals, fuelRows ->
        build(tripRows, stopTotals, fuelRows, System.currentTimeMillis(), zone)
    }

    /**
     * Uses the same open-trip filter and stop lookup as build, so these rows agree with the trips
     * inside the summary.
     */
    fun observeStats(): Flow<List<TripStats>> = combine(
        trips.observeCompleted(),
        trips.observeStopTotals(),
    ) { tripRows, stopTotals ->
        tripRows.filter { !it.isOpen }.map { trip -> trip.toStats(stopTotals.forTrip(trip.id)) }
    }

    /** Pure core: folds the completed trips against their stop totals and the fuel record. */
    fun build(
        tripRows: List<TripEntity>,
        stopTotals: List<TripStopTotals>,
        fuelRows: List<FuelEntryEntity>,
        nowMs: Long,
        zone: ZoneId,
    ): Summary {
        // Open trips are dropped here as well; a trip with no stop totals row counts 0 stops.
        val trips = tripRows.filter { !it.isOpen }.map { it.toStats(stopTotals.forTrip(it.id)) }
        // Consumption comes from the same fuel rows, so cost and average cover one set of entries.
        val fuelCost = fuelRows.toFuelCost(fuel.consumptionOf(fuelRows))
        return Insights.summarise(trips, fuelCost, nowMs, zone)
    }
}

/**
 * The first row with a matching trip id wins; later duplicates are ignored, and null means no row.
 */
internal fun List<TripStopTotals>.forTrip(tripId: Long) = firstOrNull { it.tripId == tripId }

internal fun TripEntity.toStats(stops: TripStopTotals?) = TripStats(
    id = id,
    startedAtEpochMs = startedAtEpochMs,
    distanceMetres = distanceMetres,
    movingSeconds = movingSeconds,
    stoppedSeconds = stoppedSeconds,
    maxSpeedKmh = maxSpeedKmh,
    avgSpeedKmh = avgSpeedKmh,
    stopCount = stops?.count ?: 0,
)

/**
 * Total spent over all entries, the distance spanned by the entries with litres and an odometer
 * (needs at least two), and the average consumption; null when there are no entries.
 */
internal fun List<FuelEntryEntity>.toFuelCost(consumption: FuelConsumption.Summary): FuelCost? {
    if (isEmpty()) return null
    // Entries lacking litres or an odometer are left out of the distance, yet their cost still
    // counts in totalSpent.
    val recorded = filter { it.litres > 0 && it.odometerKm > 0 }
    // Odometers 1000, 1250 and 1600 give 600 km; with a single entry there is no span, so 0.0.
    val km = if (recorded.size >= 2) recorded.maxOf { it.odometerKm } - recorded.minOf { it.odometerKm } else 0.0
    return FuelCost(
        totalCost = sumOf { it.totalCost },
        odometerSpanKm = km,
        litresPer100Km = consumption.averageLPer100Km,
    )
}
