package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import gr.ixbera.qikstart.data.repository.DataSummary

@Composable
private fun RowScope.ResetCardFuelLabel(summary: DataSummary, errorColor: Color) {
    // A fuelEntries count of zero or less shows the empty text muted; only a positive count uses
    // errorColor.
    Text(
        if (summary.fuelEntries > 0) "Delete the fuel log" else "No top-ups to delete",
        color = if (summary.fuelEntries > 0) errorColor
        else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
