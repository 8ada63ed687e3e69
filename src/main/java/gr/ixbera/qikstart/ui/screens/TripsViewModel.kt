/*
 * Builds the trips screen's state by combining completed trips with per-trip stop totals into rows
 * grouped by local day, and exposes the app-lock setting. Both flows keep collecting for five
 * seconds after the last subscriber leaves, so a brief UI detach doesn't restart them.
 */
package gr.ixbera.qikstart.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.di.AppContainer
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class TripsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast assumes the process's Application is QikStartApplication; any other type throws at
     * construction.
     */
    private val container: AppContainer = (app as QikStartApplication).container

    /**
     * Starts as null so the UI can tell "not loaded yet" from false.
     */
    val appLock: StateFlow<Boolean?> =
        container.settings.appLock.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Recomputes whenever either source emits, and reads as an empty list before the first result.
     */
    val days: StateFlow<List<DayGroup>> = combine(
        container.trips.observeCompleted(),
        container.trips.observeStopTotals(),
    ) { trips, totals ->
        val zone = ZoneId.systemDefault()
        // Trips still marked open are skipped. Days come from the device time zone, so trips at
        // 23:30 and 00:10 fall in separate groups. Days and the rows within each day are ordered
        // newest first.
        trips
            .filter { !it.isOpen }
            .map { trip ->
                val t = totals.firstOrNull { it.tripId == trip.id }
                // A trip with no matching totals entry gets a stop count of 0. Total time is
                // moving plus stopped seconds, so 600 and 120 give 720.
                TripRow(
                    id = trip.id,
                    startedAtEpochMs = trip.startedAtEpochMs,
                    distanceMetres = trip.distanceMetres,
                    totalSeconds = trip.movingSeconds + trip.stoppedSeconds,
                    stopCount = t?.count ?: 0,
                    avgSpeedKmh = trip.avgSpeedKmh,
                    maxSpeedKmh = trip.maxSpeedKmh,
                )
            }
            .groupBy { Instant.ofEpochMilli(it.startedAtEpochMs).atZone(zone).toLocalDate() }
            .map { (date, rows) -> DayGroup(date, rows.sortedByDescending { it.startedAtEpochMs }) }
            .sortedByDescending { it.date }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
