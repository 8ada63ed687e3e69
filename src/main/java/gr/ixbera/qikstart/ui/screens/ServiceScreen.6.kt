package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.domain.service.VisitEntry
import gr.ixbera.qikstart.ui.components.formatInvoiceCost
import gr.ixbera.qikstart.ui.components.formatKmValue
import gr.ixbera.qikstart.ui.components.plural
import gr.ixbera.qikstart.ui.theme.PartText

// Detail screen for one service visit: the visit header, its cost, its jobs,
// the note, and the confirm-delete dialog.
@Composable
fun VisitDetailContent(
    entry: VisitEntry?,
    onBack: () -> Unit,
    onDelete: (Long) -> Unit,
) {
    // With remember, this flag survives recomposition but resets to false on configuration change,
    // closing an open dialog.
    var confirmDelete by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        TextButton(onClick = onBack) { Text("← Back") }

        if (entry == null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "That visit is no longer here.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This leaves only the Column lambda. The dialog block after the Column still runs,
            // and its own null check keeps it hidden.
            return@Column
        }

        val visit = entry.visit
        Spacer(Modifier.height(4.dp))
        Text(dayText(visit.atEpochMs), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(2.dp))
        // A null or blank garage is dropped, so no trailing " · " separator appears when only the
        // distance is known.
        Text(
            listOfNotNull(
                formatKmValue(visit.odometerKm),
                visit.garage?.takeIf { it.isNotBlank() },
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Copied to a local so the null check smart-casts. A property read twice would not.
        val cost = visit.cost
        if (cost != null) {
            Spacer(Modifier.height(4.dp))
            Text(formatInvoiceCost(cost), style = MaterialTheme.typography.titleMedium)
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "JOBS DONE",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                // The for loop below draws nothing for an empty list, so this line is the only
                // content of the card.
                if (entry.jobs.isEmpty()) {
                    Text(
                        "No jobs were recorded for this visit.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                for (job in entry.jobs) {
                    Text(
                        job.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (job.isOneOff) PartText else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }
            }
        }

        // A blank note counts as no note, so no empty text and spacer appear.
        val note = visit.note?.takeIf { it.isNotBlank() }
        if (note != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                note,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(20.dp))
        OutlinedButton(
            onClick = { confirmDelete = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Delete visit") }
    }

    // The dialog sits outside the Column, so it still composes after the early return. Checking
    // entry here hides it when the visit disappears while the dialog is open, and smart-casts
    // entry for the lambdas below.
    if (confirmDelete && entry != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDelete(entry.visit.id)
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete this visit?") },
            text = {
                Text(
                    "The visit on ${dayText(entry.visit.atEpochMs)} and its " +
                        "${plural(entry.jobCount, "job")} will be removed from the bike's history. " +
                        "This cannot be undone.",
                )
            },
        )
    }
}
