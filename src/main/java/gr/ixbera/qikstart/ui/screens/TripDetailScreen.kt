/*
 * Shows one recorded ride in Compose. TripDetailScreen gets a TripDetailViewModel for the trip id
 * and collects its detail, route and score flows. It lays them out in one scrolling column: start
 * time and end note, the car comparison or a note in its place, six stat cards, the gap report,
 * the stops list, the route map, the score card and a delete button. The helper composables
 * TripGapReport and NoComparisonNote draw nothing when their summary call returns null. Deleting
 * always goes through a confirm dialog, which hands onBack to viewModel.delete.
 */
package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.data.local.TripStopEntity
import gr.ixbera.qikstart.domain.compare.CarComparison
import gr.ixbera.qikstart.domain.scoring.RideScoring
import gr.ixbera.qikstart.domain.tracking.TrackGap
import gr.ixbera.qikstart.domain.tracking.TrackGaps
import gr.ixbera.qikstart.ui.components.CarResultCard
import gr.ixbera.qikstart.ui.components.RouteMapCard
import gr.ixbera.qikstart.ui.components.RoutePoint
import gr.ixbera.qikstart.ui.components.StatCard
import gr.ixbera.qikstart.ui.components.formatDurationLong
import gr.ixbera.qikstart.ui.components.formatKm
import gr.ixbera.qikstart.ui.components.plural
import gr.ixbera.qikstart.ui.components.routeGaps
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Built once when the file's top-level values are first used, with the default locale at that
 * moment. It prints the full weekday name, day, full month name, year and 24-hour time.
 */
private val fullStamp = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy, HH:mm", Locale.getDefault())
/**
 * Shared 24-hour clock format for the end time, the Google query time and each stop's start.
 */
private val clockStamp = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())

/** A recorded ride: its times, stats, stops, route and riding score. */
@Composable
fun TripDetailScreen(tripId: Long, onBack: () -> Unit) {
    // The cast throws ClassCastException unless the application object is a QikStartApplication.
    // The application context, not the activity, is what reaches the view model.
    val context = LocalContext.current.applicationContext as QikStartApplication
    // The key is per trip, so each tripId gets its own entry in the ViewModelStore. Without it,
    // the store would hand back the instance made for the first trip opened. The factory runs only
    // when no instance exists yet for that key.
    val viewModel: TripDetailViewModel =
        viewModel(
            key = "trip-$tripId",
            factory = object : ViewModelProvider.Factory {
                // The cast is unchecked because the factory ignores modelClass and always builds a
                // TripDetailViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    TripDetailViewModel(context, tripId) as T
            },
        )
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Until
    // detail holds a non-null value, the column shows "Ride not found."
    val detail by viewModel.detail.collectAsStateWithLifecycle()
    val route by viewModel.route.collectAsStateWithLifecycle()
    // null when the ride has no motion trace to score.
    val score by viewModel.score.collectAsStateWithLifecycle()
    // Held in remember, not rememberSaveable, so an open dialog survives recomposition but not a
    // configuration change.
    var confirmingDelete by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        TextButton(onClick = onBack) { Text("← Ride history") }
        Spacer(Modifier.height(4.dp))

        // Copied into a local so the null check smart-casts; a delegated property can't be
        // smart-cast.
        val current = detail
        if (current == null) {
            Text("Ride not found.", style = MaterialTheme.typography.bodyMedium)
            // Leaves only the Column lambda, so the dialog block below is still evaluated.
            return@Column
        }
        val trip = current.trip

        val started = Instant.ofEpochMilli(trip.startedAtEpochMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
            .format(fullStamp)
        Text(started, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        // An open trip gets the interruption note. A closed trip whose endedAtEpochMs is null
        // prints "—" in place of the end time.
        val note = if (trip.isOpen) {
            "This ride was never closed — it was interrupted mid-record and is still open."
        } else {
            val end = trip.endedAtEpochMs?.let {
                Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
                    .toLocalDateTime().format(clockStamp)
            } ?: "—"
            "Ended $end · back-dated to the last movement, not to when the app noticed"
        }
        Text(note, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The pillion lines appear only when the trip stores a pillion name.
        trip.pillionName?.let {
            Spacer(Modifier.height(10.dp))
            Text("Riding with $it", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            Text(
                "Scored against the pillion baseline, not your solo one.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The Beat-the-Car result as it was at the time.
        val comparison = CarComparison.of(trip.arrivedElapsedSeconds, trip.googleSec)
        // When CarComparison.of returns null, NoComparisonNote decides whether any explanation is
        // shown.
        if (comparison != null) {
            Spacer(Modifier.height(18.dp))
            // copy puts the trip's stored destination name on the comparison before it is drawn.
            CarResultCard(comparison.copy(destName = trip.destName))
            // The query time line is skipped when googleQueriedAt is null.
            trip.googleQueriedAt?.let {
                Text(
                    "Google was asked at ${
                        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
                            .toLocalDateTime().format(clockStamp)
                    }, before the ride set off.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        } else {
            // Takes the card's place, with the same gap above it.
            NoComparisonNote(
                destName = trip.destName,
                googleSec = trip.googleSec,
                arrivedElapsedSeconds = trip.arrivedElapsedSeconds,
                modifier = Modifier.padding(top = 18.dp),
            )
        }

        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatCard("DISTANCE", formatKm(trip.distanceMetres), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
            // Total time is the sum of moving and stopped seconds, not end minus start. For
            // example, 1200 s moving plus 300 s stopped shows 1500 s.
            StatCard("TOTAL TIME", formatDurationLong(trip.movingSeconds + trip.stoppedSeconds), modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatCard("MOVING", formatDurationLong(trip.movingSeconds), modifier = Modifier.weight(1f))
            StatCard("STOPPED", formatDurationLong(trip.stoppedSeconds), modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // "%.0f" rounds to whole km/h, so 42.6 prints as "43".
            StatCard("AVERAGE", "%.0f km/h".format(trip.avgSpeedKmh), modifier = Modifier.weight(1f))
            StatCard("MAXIMUM", "%.0f km/h".format(trip.maxSpeedKmh), modifier = Modifier.weight(1f))
        }

        // The gap report is worked out from the captured route points, with the route map's helper.
        val points = route
        // Keyed on the route list, so routeGaps runs again only when the route state changes to an
        // unequal list.
        val gaps = remember(points) { routeGaps(points) }
        // Adds nothing to the column when TrackGaps has no summary for these gaps.
        TripGapReport(gaps)

        Spacer(Modifier.height(22.dp))
        // The heading shows the stop count through plural, including zero.
        Text(plural(current.stops.size, "stop"), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        if (current.stops.isEmpty()) {
            Text(
                "No stops recorded on this ride.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // Floored at 1 so StopRow never divides by zero, for example when every stop lasted 0
            // seconds.
            val longest = current.stops.maxOf { it.durationSeconds }.coerceAtLeast(1)
            // Stops are numbered from 1 in list order.
            current.stops.forEachIndexed { index, stop -> StopRow(index + 1, stop, longest) }
        }

        Spacer(Modifier.height(22.dp))
        // The map gets the same route list that the gap report was worked out from.
        RouteMapCard(route)

        Spacer(Modifier.height(10.dp))
        RidingScoreCard(score)

        Spacer(Modifier.height(26.dp))
        // Only raises the flag; nothing is deleted until the dialog is confirmed.
        TextButton(
            onClick = { confirmingDelete = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Delete this ride", color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(20.dp))
    }

    // Placed outside the Column, where detail is still nullable, so the dialog text falls back to
    // 0 stops. Confirming clears the flag first, then calls delete with onBack as its callback.
    if (confirmingDelete) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingDelete = false
                        viewModel.delete(onBack)
                    },
                ) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmingDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete this ride?") },
            text = {
                Text("The ride and its ${plural(detail?.stops?.size ?: 0, "stop")} will be deleted from this phone. This cannot be undone.")
            },
        )
    }
}

/**
 * The signal-gap report for a ride. Shows nothing when [TrackGaps.summary] has nothing to say.
 */
@Composable
fun TripGapReport(gaps: List<TrackGap>, modifier: Modifier = Modifier) {
    // The Elvis return ends the composable early, so a null summary leaves no spacer behind
    // either.
    val summary = TrackGaps.summary(gaps) ?: return
    Column(modifier.fillMaxWidth()) {
        Spacer(Modifier.height(10.dp))
        Text(
            summary,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The caveat line is optional and is drawn only when averageCaveat returns text.
        TrackGaps.averageCaveat(gaps)?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A one-line note on why no car comparison is shown; nothing when [NoComparison.line] has none. */
@Composable
fun NoComparisonNote(
    destName: String?,
    googleSec: Int?,
    arrivedElapsedSeconds: Long?,
    modifier: Modifier = Modifier,
) {
    // Same early return: a null line means this composable emits nothing, padding included.
    val line = NoComparison.line(destName, googleSec, arrivedElapsedSeconds) ?: return
    Text(
        line,
        modifier = modifier.fillMaxWidth(),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * One card per stop: its number, duration, start clock time and a bar. The bar is 96 dp for the
 * longest stop and scales linearly below that. A 300 s stop against a 600 s longest gives 48 dp,
 * while a 5 s stop gives 0.8 dp and is raised to 6 dp.
 */
@Composable
private fun StopRow(index: Int, stop: TripStopEntity, longestSeconds: Long) {
    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The number is the 1-based position passed in by the caller, not a stored field.
            Text(
                index.toString(),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // weight(1f) lets the text column take the room left over by the number and the bar.
            Column(Modifier.weight(1f)) {
                Text(formatDurationLong(stop.durationSeconds), style = MaterialTheme.typography.bodyMedium)
                Text(
                    "from " + Instant.ofEpochMilli(stop.startedAtEpochMs).atZone(ZoneId.systemDefault())
                        .toLocalDateTime().format(clockStamp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Bar length relative to the longest stop, never thinner than 6 dp.
            Box(
                Modifier
                    .width((stop.durationSeconds.toFloat() / longestSeconds * 96f).coerceAtLeast(6f).dp)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)),
            )
        }
    }
}

/**
 * A null score shows the NotYetCard and returns. Otherwise it shows the overall score and band,
 * then one row per measured factor, then any missing factors.
 */
@Composable
private fun RidingScoreCard(score: RideScoring.RideScore?) {
    Column(Modifier.fillMaxWidth()) {
        Text("Riding quality", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        if (score == null) {
            NotYetCard(
                "Not scored",
                "This ride has no motion trace to score. The phone's sensors are recorded on every ride from here on, so older rides stay unscored rather than guessed at.",
            )
            return@Column
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The score's toString output is shown as it is, with no rounding here.
                    Text(score.score.toString(), style = MaterialTheme.typography.displaySmall)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        score.band,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    "out of 100, from the factors measured on this ride",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(14.dp))
                // RidingScoreWeightComparator sets the row order. A new comparator is built on
                // each recomposition, and factors itself is left unsorted.
                score.factors.sortedWith(RidingScoreWeightComparator()).forEach { factor ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the first character of the key is uppercased; the rest is left as
                        // stored.
                        Text(
                            factor.key.replaceFirstChar { it.uppercase() },
                            modifier = Modifier.width(104.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Dividing by 100 assumes factor scores run 0–100. A score of 72.5 fills
                        // the bar to 0.725.
                        LinearProgressIndicator(
                            progress = { (factor.score / 100.0).toFloat() },
                            modifier = Modifier.weight(1f).height(8.dp),
                        )
                        Spacer(Modifier.width(10.dp))
                        // toInt truncates toward zero, so 72.5 prints as "72" while the bar shows
                        // the exact value.
                        Text(
                            factor.score.toInt().toString(),
                            modifier = Modifier.width(30.dp),
                            textAlign = TextAlign.End,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The factor's weight is printed after an "x" in a fixed 38 dp column, so
                        // the rows line up.
                        Text(
                            "  x${factor.weight}",
                            modifier = Modifier.width(38.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Missing factor names are joined with commas, and the whole line is skipped when
                // none are missing.
                if (score.missingFactors.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Not scored: ${score.missingFactors.joinToString(", ")}. Cornering cannot be measured from the GPS yet — the turn rate is too noisy on a ride with dropouts, and it would report a hard corner every time the signal failed. It goes in when the estimator is fixed.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * A plain titled card, used for the unscored case.
 */
@Composable
private fun NotYetCard(title: String, body: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            Text(body, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
