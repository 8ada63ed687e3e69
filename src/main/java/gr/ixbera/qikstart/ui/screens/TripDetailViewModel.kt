package gr.ixbera.qikstart.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.domain.scoring.RideScoring
import gr.ixbera.qikstart.ui.components.RoutePoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the trip detail screen: one trip's stats, route, score and stops.
 */
class TripDetailViewModel(app: Application, private val tripId: Long) : AndroidViewModel(app) {
    /**
     * The application must be a QikStartApplication, or construction throws ClassCastException.
     */
    private val container = (app as QikStartApplication).container

    /**
     * The trip is re-read whenever the stops change, and null is emitted when it no longer exists.
     * Upstream stays active for 5 seconds after the last subscriber leaves.
     */
    val detail: StateFlow<TripDetail?> = container.trips.observeStops(tripId)
        .map { stops -> container.trips.byId(tripId)?.let { TripDetail(it, stops) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The computed score, under the config matching this trip. */
    val score: StateFlow<RideScoring.RideScore?> =
        combine(container.settings.scoringConfig, container.settings.pillionScoringConfig) { s, p ->
            s to p
        }.map { (solo, pillion) ->
            val trip = container.trips.byId(tripId) ?: return@map null
            // A trip with a pillion is scored under the pillion config,
            // falling back to the default config when none is set.
            val config = if (trip.pillionName != null) pillion ?: RideScoring.ScoringConfig() else solo
            // Motion and points are read once per config emission, not observed, so the score
            // changes only when either scoring config changes.
            container.trips.motionForTrip(tripId).map {
                RideScoring.MotionBucket(it.atEpochMs, it.accelXMean.toDouble(), it.accelYMean.toDouble(), it.accelZMean.toDouble())
            }.let { motion ->
                RideScoring.score(
                    buckets = motion,
                    speeds = container.trips.pointsForTrip(tripId)
                        .map { p -> RideScoring.SpeedReading(p.atEpochMs, p.speedMps.toDouble()) },
                    distanceMetres = trip.distanceMetres,
                    config = config,
                )
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The trip's recorded points as route points for the map. */
    val route: StateFlow<List<RoutePoint>> =
        container.trips.observePoints(tripId)
            .map { points -> points.map { RoutePoint(it.latitude, it.longitude, it.atEpochMs) } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Deletes the trip, then calls [onDeleted]. */
    fun delete(onDeleted: () -> Unit): Job = viewModelScope.launch {
        // onDeleted runs only after discard returns. It is skipped if discard throws or
        // viewModelScope is cancelled first.
        container.trips.discard(tripId)
        onDeleted()
    }
}
