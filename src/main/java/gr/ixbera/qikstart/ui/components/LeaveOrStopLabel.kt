package gr.ixbera.qikstart.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label for the share sheet's destructive action: leaving a joined ride, or stopping one's own sharing.
@Composable
internal fun RowScope.LeaveOrStopLabel(joined: Boolean) {
    // Error colour marks the action as destructive; the wording depends only on whether the ride
    // was joined.
    Text(
        text = if (joined) "Leave this ride" else "Stop sharing now",
        color = MaterialTheme.colorScheme.error,
    )
}
