package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import gr.ixbera.qikstart.data.repository.DataSummary

@Composable
private fun RowScope.ResetCardRidesLabel(summary: DataSummary, errorColor: Color) {
    // A rides count of zero or less shows the empty text in the muted colour; only a positive
    // count uses errorColor.
    Text(
        if (summary.rides > 0) "Delete all rides" else "No rides to delete",
        color = if (summary.rides > 0) errorColor
        else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
