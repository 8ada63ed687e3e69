package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import gr.ixbera.qikstart.ui.components.plural

/** Counts of stored rides, samples and fuel entries, plus a note on what survives an update. */
@Composable
private fun ColumnScope.DataSummaryCard(ui: DataUi) {
    // All three counts come from ui.summary, so a zero count is still shown rather than omitted.
    Text(
        "${plural(ui.summary.rides, "ride")} recorded, " +
            "${plural(ui.summary.samples, "sample")}, " +
            "${plural(ui.summary.fuelEntries, "fuel top-up")} logged.",
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(6.dp))
    // Fixed text, shown whatever the counts are.
    SettingsNote("Updating in place keeps your rides; only an uninstall wipes them.")
}
