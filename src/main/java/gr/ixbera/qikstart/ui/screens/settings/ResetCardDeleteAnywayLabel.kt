package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun RowScope.ResetCardDeleteAnywayLabel(errorColor: Color) {
    // Always drawn in errorColor, with no dependence on any count.
    Text("Delete anyway", color = errorColor)
}
