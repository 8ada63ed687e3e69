@file:JvmName("StatsRepositoryKt")

package gr.ixbera.qikstart.data.repository

import gr.ixbera.qikstart.data.local.FuelEntryEntity
import gr.ixbera.qikstart.data.local.TripEntity
import gr.ixbera.qikstart.data.local.TripStopTotals
import gr.ixbera.qikstart.domain.fuel.FuelConsumption
import gr.ixbera.qikstart.domain.insights.FuelCost
import gr.ixbera.qikstart.domain.insights.TripStats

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
