package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.domain.service.ChecklistRow
import gr.ixbera.qikstart.ui.components.BooleanRow
import gr.ixbera.qikstart.ui.components.formatKmValue
import java.time.LocalDate

@Composable
private fun DateField(
    date: LocalDate,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The height is fixed at 56.dp whatever the content, so the label and day text stack
    // top-aligned inside it.
    OutlinedButton(onClick = onClick, modifier = modifier.height(56.dp)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "DATE",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = dayText(startOfDay(date)),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun ChecklistRow(row: ChecklistRow, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // A null lastDoneKm shows "never done" rather than a km value.
    BooleanRow(
        title = row.item.name,
        subtitle = row.lastDoneKm?.let { "done ${formatKmValue(it)}" } ?: "never done",
        value = checked,
        onValueChange = onCheckedChange,
    )
}
