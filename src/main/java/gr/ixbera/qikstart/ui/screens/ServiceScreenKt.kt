package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.domain.service.VisitEntry
import gr.ixbera.qikstart.ui.components.formatInvoiceCost
import gr.ixbera.qikstart.ui.components.formatKmValue
import gr.ixbera.qikstart.ui.components.plural
import gr.ixbera.qikstart.ui.theme.amber

// Shown in place of the visit list when no service visits exist.
@Composable
private fun EmptyHistoryCard() {
    Card(Modifier.fillMaxWidth()) {
        Text(
            "No service visits yet",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun VisitCard(entry: VisitEntry, onClick: () -> Unit) {
    val visit = entry.visit
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Column(Modifier.padding(horizontal = 15.dp, vertical = 14.dp)) {
            // Bottom alignment lines up the larger title and the smaller km label along their
            // lower edges.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(monthYearText(visit.atEpochMs), style = MaterialTheme.typography.titleMedium)
                Text(
                    formatKmValue(visit.odometerKm),
                    style = MaterialTheme.typography.labelLarge,
                    color = amber,
                )
            }
            // A null or blank garage is dropped, so only the day text shows, with no stray " · "
            // before it.
            Text(
                listOfNotNull(visit.garage?.takeIf { it.isNotBlank() }, dayText(visit.atEpochMs))
                    .joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The gap above the chips is added only with them, so a visit without jobs has no
            // empty space there.
            if (entry.jobs.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                JobChips(entry.jobs)
            }
            Spacer(Modifier.height(11.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
            Spacer(Modifier.height(9.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count comes from jobCount rather than the jobs list, so this label shows
                // even when no chips are drawn; zero gets fixed wording instead of "0 jobs".
                Text(
                    if (entry.jobCount == 0) "no jobs recorded" else entry.jobCount.plural("job"),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With no cost, nothing is drawn here and the row holds only the job label.
                visit.cost?.let { Text(formatInvoiceCost(it), style = MaterialTheme.typography.labelLarge) }
            }
        }
    }
}

/**
 * Only the visit's id is passed on, not the whole entry.
 */
private fun visitSelected(onSelect: (Long) -> Unit, entry: VisitEntry) {
    onSelect(entry.visit.id)
}
