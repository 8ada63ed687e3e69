/*
 * Shows the ride history kept by TripsViewModel. Its lock state and its list of days are collected
 * as lifecycle-aware state, and the page sits behind AppLockGate. Each day gets a heading with its
 * date and its distance and time totals, followed by a card per ride. A card shows the ride's
 * start time, duration, stop count, speeds and distance, and a tap on it passes that ride's id to
 * the caller.
 */
package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import gr.ixbera.qikstart.ui.components.AppLockGate
import gr.ixbera.qikstart.ui.components.formatDurationLong
import gr.ixbera.qikstart.ui.components.formatKm
import gr.ixbera.qikstart.ui.components.plural
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Built once with the default locale when the file loads. The pattern gives the full weekday name,
 * the day number, the full month name and a four-digit year.
 */
private val dayStamp = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.getDefault())
/**
 * 24-hour hour and minute, for example 07:05.
 */
private val startStamp = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())

/** The ride history, one section per day; tapping a ride passes its id to [onTripClick]. */
@Composable
fun TripsScreen(onTripClick: (Long) -> Unit) {
    // viewModel() returns the model held by the nearest ViewModelStoreOwner, so the same instance
    // survives recompositions and configuration changes.
    val model: TripsViewModel = viewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED.
    val appLock by model.appLock.collectAsStateWithLifecycle()
    val days by model.days.collectAsStateWithLifecycle()

    // The whole list, heading included, is the gated content.
    AppLockGate(appLock, "your ride history") {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            Text("Trips", style = MaterialTheme.typography.titleLarge)
            // The heading stays on an empty list. The forEach below then draws nothing, so this
            // message is all that follows it.
            if (days.isEmpty()) {
                Spacer(Modifier.height(40.dp))
                Text(
                    "No rides yet. Press START on the Ride tab and your rides are listed here, day by day.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Days appear in the order the model supplies. No sorting happens here.
            days.forEach { day ->
                Spacer(Modifier.height(18.dp))
                Text(day.date.format(dayStamp), style = MaterialTheme.typography.titleMedium)
                Text(
                    "${formatKm(day.distanceMetres)} · ${formatDurationLong(day.totalSeconds)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(8.dp))
                // Each row's lambda captures its own id, so a tap reports the ride that was
                // tapped.
                day.rows.forEach { row -> TripListRow(row, onClick = { onTripClick(row.id) }) }
            }
        }
    }
}

/** One ride in the list: start time, distance, duration, stops and speeds. */
@Composable
private fun TripListRow(row: TripRow, onClick: () -> Unit) {
    // Padding comes before clickable, so the 8dp gap under each card is outside the tap area.
    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives this column whatever width the distance leaves, which keeps the
            // distance at the right edge.
            Column(Modifier.weight(1f)) {
                // Uses the phone's current time zone, so the same ride can show a different start
                // time after the zone changes.
                Text(
                    Instant.ofEpochMilli(row.startedAtEpochMs).atZone(ZoneId.systemDefault()).format(startStamp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // %.0f rounds each speed to a whole number, so 23.6 shows as 24.
                Text(
                    "${formatDurationLong(row.totalSeconds)} · ${plural(row.stopCount, "stop")} · " +
                        "avg %.0f · max %.0f km/h".format(row.avgSpeedKmh, row.maxSpeedKmh),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(formatKm(row.distanceMetres), style = MaterialTheme.typography.titleMedium)
        }
    }
}
