/*
 * Shows an available-release notice inside a ControlCard, turning a LatestRelease into a headline,
 * an optional note and a right-aligned row of Later and Update buttons. The release data only
 * flows into text, and each button just invokes its callback, so nothing here keeps state between
 * recompositions.
 */
package gr.ixbera.qikstart.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.data.update.LatestRelease
import gr.ixbera.qikstart.ui.theme.amber
import gr.ixbera.qikstart.ui.theme.asphalt
import gr.ixbera.qikstart.ui.theme.leanGreen

/**
 * A slim card announcing that a newer QikStart release is available. Shows the version, the release's note
 * line when it has one, and two actions: **Update** and **Later**.
 *
 * Pure presentation: the caller owns both actions.
 */
@Composable
fun UpdateCard(
    release: LatestRelease,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ControlCard(modifier) {
        Text(
            "QikStart ${release.versionName} is available",
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            color = amber,
        )
        // takeIf turns an empty noteLine into null, so neither the 4dp spacer nor the label is
        // emitted; for example "" adds nothing, while "Bug fixes" adds a spacer and then the
        // label.
        release.noteLine.takeIf { it.isNotEmpty() }?.let { headline ->
            Spacer(Modifier.height(4.dp))
            Text(headline, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // This 6dp gap always comes before the button row, whether or not the note line was shown.
        Spacer(Modifier.height(6.dp))
        // Arrangement.End pushes both buttons to the right edge, and because Later is declared
        // first it sits to the left of Update.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TextButton(
                onClick = onLater,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant),
            ) { Text("Later") }
            // Update gets a filled leanGreen container with asphalt content, while Later keeps the
            // text-button style in the muted onSurfaceVariant colour.
            Button(onClick = onUpdate, colors = ButtonDefaults.buttonColors(containerColor = leanGreen, contentColor = asphalt)) {
                Text("Update")
            }
        }
    }
}
