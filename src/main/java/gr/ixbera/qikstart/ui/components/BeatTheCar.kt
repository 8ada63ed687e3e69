/*
 * Builds the Compose screens for comparing a ride against a car estimate: a control card with the
 * toggle and the chosen destination, a dialog for picking among saved destination presets, and a
 * card showing a finished comparison. The block and the dialog hold no state of their own. They
 * render what the caller passes in and report every toggle, pick or add request back through its
 * lambdas. The result card reads a CarResult, formats its numbers through CarComparison, and picks
 * one colour from the sign of deltaSeconds. Shared label constants keep the block's and the
 * dialog's wording identical.
 */
package gr.ixbera.qikstart.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gr.ixbera.qikstart.domain.compare.CarComparison
import gr.ixbera.qikstart.domain.compare.CarResult
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.ui.theme.amber
import gr.ixbera.qikstart.ui.theme.leanGreen

/** Labels shared by the control block and the destination picker. */
const val BEAT_THE_CAR_LABEL = "Beat the car"
const val BEAT_THE_CAR_HELP = "Compare this ride with Google's car estimate"
const val DESTINATION_LABEL = "DESTINATION"
/**
 * Shown both by the block's fallback branch and by the dialog when its preset list is empty.
 */
const val NO_DESTINATIONS =
    "No destinations saved yet. Add one and this ride can be compared with a car."
const val ADD_DESTINATION = "Add a destination"
const val CHOOSE_DESTINATION = "Choose a destination"

/**
 * The beat-the-car control group: the toggle, the destination picked for the next ride, and a
 * note on when the car estimate is taken.
 */
@Composable
fun BeatTheCarBlock(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    destination: DestinationPreset?,
    hasPresets: Boolean,
    onPickDestination: () -> Unit,
    onAddDestination: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ControlCard(modifier = modifier) {
        BooleanRow(
            title = BEAT_THE_CAR_LABEL,
            summary = BEAT_THE_CAR_HELP,
            checked = checked,
            onCheckedChange = onCheckedChange,
        )

        Spacer(Modifier.height(10.dp))

        // The picker row needs both flags; if either fails, the add-destination branch is shown.
        // For example, hasPresets true with a null destination still shows NO_DESTINATIONS and the
        // add button.
        when {
            // A blank address becomes null here rather than an empty help string.
            hasPresets && destination != null -> PickOneRow(
                label = DESTINATION_LABEL,
                value = destination.name,
                help = destination.address.takeIf { it.isNotBlank() },
                badge = "most recent",
                onClick = onPickDestination,
            )
            else -> {
                // Nothing to pick yet: say so, and offer to add one.
                Text(
                    text = NO_DESTINATIONS,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
                TextButton(onClick = onAddDestination, modifier = Modifier.fillMaxWidth()) {
                    Text(ADD_DESTINATION)
                }
            }
        }

        // This note appears in both branches, after whichever one was drawn.
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Google's car estimate is frozen when you press START.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Picks the destination for the next ride from the saved presets, or leads on to adding one.
 */
@Composable
fun DestinationPickerDialog(
    presets: List<DestinationPreset>,
    selectedId: String?,
    onSelect: (DestinationPreset) -> Unit,
    onAdd: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Choosing a preset calls only onSelect, so the dialog stays open until Done, an outside
    // dismissal or the add button closes it. The add button calls onDismiss before onAdd, so the
    // caller learns the dialog is closing before the add flow starts.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onDismiss(); onAdd() }) { Text(ADD_DESTINATION) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Done") }
        },
        title = { Text(CHOOSE_DESTINATION) },
        text = {
            Column {
                // The confirm button with ADD_DESTINATION stays available here, so an empty list
                // still offers a way forward.
                if (presets.isEmpty()) {
                    Text(
                        text = NO_DESTINATIONS,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Each preset gets one row, in list order. A row is marked selected when its
                    // id equals selectedId, so presets sharing an id would all show as selected.
                    presets.forEach { preset ->
                        PickerOptionRow(
                            label = preset.name,
                            selected = preset.id == selectedId,
                            onClick = { onSelect(preset) },
                            secondary = preset.address.takeIf { it.isNotBlank() },
                        )
                    }
                }
            }
        },
    )
}

/**
 * The beat-the-car result: the delta and the percentage in one colour and one row, then the
 * trip durations behind them.
 *
 * @param compact tighter padding, a slightly translucent surface with a shadow, and no footnote.
 */
@Composable
fun CarResultCard(
    result: CarResult,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // A negative delta means the ride took less time than the car estimate and is shown in
    // leanGreen, for example -90 seconds. A positive delta is shown in amber and exactly zero uses
    // onSurface. The delta and the percentage below both use this one colour.
    val direction = when {
        result.deltaSeconds < 0 -> leanGreen // faster than the car
        result.deltaSeconds > 0 -> amber
        else -> MaterialTheme.colorScheme.onSurface
    }

    // Compact mode draws a surface at 0.94 alpha with a 4dp shadow. The full card is opaque and
    // flat.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = if (compact) 0.94f else 1f),
        shadowElevation = if (compact) 4.dp else 0.dp,
    ) {
        Column(modifier = Modifier.padding(if (compact) 12.dp else 16.dp)) {
            Text(
                text = "YOU VS GOOGLE'S CAR",
                style = MaterialTheme.typography.labelSmall,
                letterSpacing = 1.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The destination line appears only when the result carries a name.
            result.destName?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelSmall,
                    color = amber,
                )
            }

            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // In compact mode the delta drops from displaySmall to headlineSmall. maxLines = 1
                // on both texts keeps the delta and the percentage on a single row.
                Text(
                    text = CarComparison.deltaText(result),
                    style = if (compact) MaterialTheme.typography.headlineSmall
                    else MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                    color = direction,
                    maxLines = 1,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = CarComparison.percentText(result),
                    style = MaterialTheme.typography.titleMedium,
                    color = direction,
                    maxLines = 1,
                )
            }
            // The durations line keeps onSurface whatever the direction, so only the headline
            // numbers carry the colour.
            Text(
                text = CarComparison.durationsText(result),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Start,
            )

            // The footnote appears only on the full card, which is the "no footnote" part of the
            // compact parameter.
            if (!compact) {
                Spacer(Modifier.height(6.dp))
                // State what the number is measured against.
                Text(
                    text = "Measured against Google's estimate for a car, with live traffic, driving legally.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
