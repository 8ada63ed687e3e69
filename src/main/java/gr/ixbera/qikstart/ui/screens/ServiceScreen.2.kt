package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.ui.components.formatOdometerKm

// Service history: header with odometer, the visit and loose job lists,
// and the due-next line.
@Composable
fun ServiceHistoryContent(
    state: ServiceUiState,
    onOpenVisit: (Long) -> Unit,
    onLogService: () -> Unit,
    onOpenDueNext: () -> Unit,
) {
    val history = state.history
    // Padding comes after verticalScroll, so the 20dp inset sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text("Service", style = MaterialTheme.typography.titleLarge)
            Column(horizontalAlignment = Alignment.End) {
                val odo = state.currentOdometerKm
                // A null odometer shows a dash in the dimmer onSurfaceVariant colour rather than a
                // number.
                Text(
                    odo?.let { formatOdometerKm(it) } ?: "—",
                    style = MaterialTheme.typography.titleLarge,
                    color = if (odo != null) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "on the clock",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // An empty history swaps the lists for the empty card and a hint about where jobs come
        // from.
        if (history.isEmpty()) {
            EmptyHistoryCard()
            Spacer(Modifier.height(12.dp))
            Text(
                "Jobs come from your own service book. Add them once under " +
                    "Settings > Bike & Fuel, then tick them here.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            Button(onClick = onLogService, modifier = Modifier.fillMaxWidth()) {
                Text("Log a service")
            }
            Spacer(Modifier.height(12.dp))
        } else {
            for (visit in history.visits) {
                VisitCard(entry = visit, onClick = { onOpenVisit(visit.id) })
                Spacer(Modifier.height(12.dp))
            }

            // The "Earlier jobs" heading appears only when there is at least one loose job.
            if (history.looseJobs.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Earlier jobs (no visit recorded)",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                for (job in history.looseJobs) {
                    LooseJobRow(
                        job = job,
                        name = job.itemId?.let { state.itemNames[it] },
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }

            Spacer(Modifier.height(4.dp))
            // Both branches end with the same "Log a service" button, so it is always shown.
            Button(onClick = onLogService, modifier = Modifier.fillMaxWidth()) {
                Text("Log a service")
            }
            Spacer(Modifier.height(12.dp))
        }

        // The due-next line sits outside the branch and appears whether or not history is empty.
        DueNextLine(state.dueCount, onOpenDueNext)
    }
}
