package gr.ixbera.qikstart.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label for the share sheet body's destructive action: leaving a joined ride, or stopping one's own sharing.
@Composable
internal fun RowScope.LeaveOrStopBodyLabel(joined: Boolean) {
    // Same text and colour as LeaveOrStopLabel; changing one leaves the other as it is.
    Text(
        text = if (joined) "Leave this ride" else "Stop sharing now",
        color = MaterialTheme.colorScheme.error,
    )
}
