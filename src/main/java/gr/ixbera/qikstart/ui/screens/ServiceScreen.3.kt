package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.domain.service.ServiceRecord
import gr.ixbera.qikstart.domain.service.VisitJob
import gr.ixbera.qikstart.ui.components.formatKmValue
import gr.ixbera.qikstart.ui.components.plural
import gr.ixbera.qikstart.ui.theme.partTint

/**
 * FlowRow is still marked experimental in Compose, so this opt-in is required.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun JobChips(jobs: List<VisitJob>) {
    // FlowRow wraps the chips onto further rows when they don't fit.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        jobs.forEach { job ->
            Surface(
                shape = MaterialTheme.shapes.small,
                color = if (job.isOneOff()) partTint else MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Text(
                    job.name,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun LooseJobRow(job: ServiceRecord, name: String?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            // A blank or whitespace-only note counts as absent, so the title falls back to the
            // name, then to "General job".
            Text(
                job.note?.takeIf { it.isNotBlank() } ?: name ?: "General job",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                buildString {
                    append(dayText(job.atEpochMs))
                    // Without an odometer reading the line shows only the day, with no trailing
                    // separator.
                    job.odometerKm?.let { append(" · ${formatKmValue(it)}") }
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun DueNextLine(count: Int, onClick: () -> Unit) {
    // The click modifier comes before the padding, so the padded space around the text is part of
    // the tap target. Zero gets its own sentence instead of a count.
    Text(
        if (count == 0) "Nothing due. The service lines live under Settings > Bike & Fuel."
        else "${plural(count, "line")} due or overdue — see Settings > Bike & Fuel.",
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
