package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Export button, followed by the last export message when there is one. */
@Composable
private fun ColumnScope.ExportCard(onExport: () -> Unit, ui: DataUi) {
    Button(onClick = onExport, modifier = Modifier.fillMaxWidth()) { Text("Export data…") }
    // The spacer and note appear only when exportMessage is non-null, so no empty gap is left
    // under the button.
    ui.exportMessage?.let {
        Spacer(Modifier.height(8.dp))
        SettingsNote(it)
    }
}
