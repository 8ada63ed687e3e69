/*
 * Compose building blocks for sharing a live ride: a switch to opt in, a card that shows the ride
 * code and viewer link once sharing is on, a field for joining another rider's ride by code, a
 * small icon button, and a dialog with the link and code. None of these functions holds state of
 * its own. The switch state, the typed code, the joining and joined flags and the rider count all
 * come in as parameters, and every action goes out as a callback, so the caller owns the whole
 * flow. ShareSheet wraps ShareSheetBody in an AlertDialog, and the body can also be placed on its
 * own with its own share and leave hooks. Copy buttons write straight to the Compose clipboard,
 * and SHARE falls back to the system chooser when no handler is given.
 */
package gr.ixbera.qikstart.ui.components

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gr.ixbera.qikstart.domain.share.GroupCode

// Titles shown by the share controls.
const val SHARE_TITLE = "Share this ride live"
/**
 * Heading of the ShareCodeOnLaunch card; SHARE_TITLE above is the title of the ShareOptIn row.
 */
const val SHARE_CODE_READY_TITLE = "Your ride code — send it before you set off"

/**
 * The share switch. [enabled] is false when the ride is joined with a code, where
 * sharing does not apply because everyone in a group ride already sees everyone.
 */
@Composable
fun ShareOptIn(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    retentionText: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    ControlCard(modifier = modifier) {
        BooleanRow(
            title = SHARE_TITLE,
            summary =
                when {
                    // The disabled case is tested first, so a disabled switch always shows the
                    // group-ride note whatever checked is. retentionText is spliced only into the
                    // checked summary, as a clause ending the last sentence.
                    !enabled ->
                        "Not used for this ride: joining with a code makes it a group ride, and " +
                            "everyone in it sees everyone."
                    checked ->
                        "A link and an eight-character code are ready now, on this screen — send " +
                            "them before you set off. Anyone with either watches your dot move, and " +
                            "anyone with the code appears on your map too. It is never stored as a " +
                            "route, and $retentionText."
                    else ->
                        "Off. No link, no code, and your position is not published. This switch " +
                            "only covers sharing: if you tick \"Beat the car\" as well, your start " +
                            "point and destination still go to Google for the estimate when you " +
                            "press START."
                },
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
        )
    }
}

/**
 * The ride code and the viewer link, each with a one-tap copy button.
 */
@Composable
fun ShareCodeOnLaunch(
    code: String,
    viewerUrl: String,
    modifier: Modifier = Modifier,
) {
    // Read once during composition because CompositionLocal.current cannot be read inside the
    // onClick lambdas below, which run outside composition.
    val clipboard = LocalClipboardManager.current

    ControlCard(modifier = modifier) {
        Text(
            text = SHARE_CODE_READY_TITLE,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(6.dp))
        // The code is shown exactly as passed in, with no grouping or reformatting, so what the
        // rider reads matches what COPY CODE puts on the clipboard.
        Text(
            text = code,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // setText takes an AnnotatedString, so the plain code is wrapped. The clipboard
            // receives the raw string with no label or surrounding text.
            TextButton(onClick = { clipboard.setText(AnnotatedString(code)) }) {
                Text("COPY CODE")
            }
            Spacer(Modifier.width(4.dp))
            TextButton(onClick = { clipboard.setText(AnnotatedString(viewerUrl)) }) {
                Text("COPY LINK")
            }
        }
        Text(
            text =
                "Anyone who types this code into QikStart joins this ride, and anyone with " +
                    "the link watches your dot move. The room is open now — it starts when " +
                    "they join it, and turning this switch off wipes it.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * A field for joining a ride by code.
 *
 * [problem], when set, is shown as an error under the field. [onJoin], when set, adds a
 * JOIN button that is enabled once the code is complete; [joined] locks the field and
 * confirms the join.
 */
@Composable
fun JoinByCode(
    code: String,
    onCodeChange: (String) -> Unit,
    problem: String?,
    joining: Boolean,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    onJoin: (() -> Unit)? = null,
    joined: Boolean = false,
) {
    Column(horizontalAlignment = Alignment.Start, modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Join a ride", style = MaterialTheme.typography.bodyMedium)
            // CLEAR appears only when there is text to clear and no join is in flight, so the code
            // cannot be wiped mid-request. It stays visible after joined, when the field itself is
            // locked.
            if (code.isNotEmpty() && !joining) {
                Spacer(Modifier.width(4.dp))
                TextButton(onClick = onClear) { Text("CLEAR") }
            }
        }
        Text(
            "Type the code for the ride you are joining. Everyone in it sees everyone: " +
                "each rider is a dot with a name on their own map.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        // onValueChange forwards the raw text unfiltered, so any trimming or upper-casing is up to
        // the caller. The keyboard options only ask the IME for upper-case ASCII; they do not
        // reject other characters.
        OutlinedTextField(
            value = code,
            onValueChange = onCodeChange,
            label = { Text("Group code") },
            placeholder = { Text("XK7M4P9Q") },
            singleLine = true,
            enabled = !joining && !joined,
            keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
            isError = problem != null,
            supportingText = {
                Text(
                    problem ?: GroupCode.HINT,
                    style = MaterialTheme.typography.labelSmall,
                    color =
                        if (problem != null) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                )
            },
            // Bold with wide letter spacing so the code reads clearly.
            textStyle =
                MaterialTheme.typography.titleMedium.merge(
                    TextStyle(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 4.sp,
                    ),
                ),
            modifier = Modifier.fillMaxWidth(),
        )
        // Without onJoin there is no button and no joined confirmation at all, so a caller that
        // omits it must act on onCodeChange alone.
        if (onJoin != null) {
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = onJoin,
                enabled = !joining && !joined && GroupCode.isComplete(code),
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                Text(
                    when {
                        // joining is tested before joined, so if both are true at once the label
                        // reads JOINING….
                        joining -> "JOINING…"
                        joined -> "JOINED"
                        else -> "JOIN"
                    },
                )
            }
            // The confirmation is nested inside the onJoin branch, so passing joined = true
            // without onJoin shows no message; it only locks the field.
            if (joined) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "In. Press START to ride with them — the room stays live until you do.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * A small icon button that opens the share card.
 */
@Composable
fun ShareStatusIcon(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A slightly translucent surface with a shadow and rounded corners gives the bare icon button
    // its own backdrop, so it stays visible over whatever lies beneath it.
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
        shadowElevation = 3.dp,
        modifier = modifier,
    ) {
        IconButton(onClick = onClick) {
            Icon(
                imageVector = Icons.Outlined.Share,
                contentDescription = "Share the live link",
            )
        }
    }
}

/**
 * A dialog with the live link, the ride code and a stop or leave action.
 */
@Composable
fun ShareSheet(
    viewerUrl: String,
    retentionText: String,
    onStopSharing: () -> Unit,
    onDismiss: () -> Unit,
    code: String? = null,
    /** Whether this rider joined the ride with a code rather than creating it. */
    joined: Boolean = false,
    /** Riders on this rider's map other than themselves. */
    otherRiders: Int = 0,
) {
    // Tapping outside the dialog and pressing CLOSE both call onDismiss. onStopSharing does not
    // dismiss the dialog itself, so the caller must hide it. The body is built without onShare or
    // onLeave: its SHARE button uses the system chooser, and stop or leave lives only in the
    // confirm slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onStopSharing) {
                // This label matches the one ShareSheetBody uses for onLeave, so both placements
                // read the same for creators and joiners.
                Text(if (joined) "LEAVE THIS RIDE" else "STOP SHARING THIS RIDE")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("CLOSE") } },
        title = { Text(if (joined) "This ride" else "Sharing this ride") },
        text = {
            ShareSheetBody(
                viewerUrl = viewerUrl,
                retentionText = retentionText,
                code = code,
                joined = joined,
                otherRiders = otherRiders,
            )
        },
    )
}

/**
 * The contents of [ShareSheet], without the dialog around them.
 */
@Composable
fun ShareSheetBody(
    viewerUrl: String,
    retentionText: String,
    // Called with the viewer URL instead of opening the system chooser, when set.
    onShare: ((String) -> Unit)? = null,
    // Shown as a stop or leave button at the bottom, when set.
    onLeave: (() -> Unit)? = null,
    code: String? = null,
    joined: Boolean = false,
    otherRiders: Int = 0,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    Column(horizontalAlignment = Alignment.Start) {
        // The code block depends only on code being non-null, not on joined, so both the creator
        // and a joiner see and can copy it.
        if (code != null) {
            Text(code, style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = { clipboard.setText(AnnotatedString(code)) }) {
                Text("COPY CODE")
            }
            Text(
                "Anyone who types this code into QikStart joins this ride, and every rider " +
                    "in it shows on everyone's map.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Zero or a negative count shows no line. Exactly 1 uses the singular wording, and any
            // larger count is interpolated, e.g. 3 gives "3 other riders on your map right now."
            if (otherRiders > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    if (otherRiders == 1) {
                        "1 other rider on your map right now."
                    } else {
                        "$otherRiders other riders on your map right now."
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // This gap separates the code block from what follows and is added only when the code
            // block is present.
            Spacer(Modifier.height(12.dp))
        }
        // The link is shown and handed out only by the rider who created the ride.
        if (!joined) {
            Text(viewerUrl, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                "Anyone with this link sees your dot move on a map. It is not a route and " +
                    "it is not kept — the history of the ride stays on this phone. $retentionText.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { clipboard.setText(AnnotatedString(viewerUrl)) }) {
                    Text("COPY LINK")
                }
                Spacer(Modifier.width(4.dp))
                TextButton(
                    onClick = {
                        if (onShare != null) {
                            onShare(viewerUrl)
                        } else {
                            // A text/plain ACTION_SEND carrying the URL as EXTRA_TEXT. Wrapping it
                            // in createChooser makes Android show the app picker every time
                            // instead of reusing a default app.
                            val send =
                                Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, viewerUrl)
                                }
                            context.startActivity(
                                Intent.createChooser(send, "Share the live link"),
                            )
                        }
                    },
                ) {
                    Text("SHARE")
                }
            }
        } else {
            Text(
                "You joined this ride with this code. Your dot is on everyone else's " +
                    "map until you leave.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Separate from ShareSheet's confirm button, so a caller that embeds the body directly
        // gets its stop or leave action only by passing onLeave.
        if (onLeave != null) {
            Spacer(Modifier.height(2.dp))
            TextButton(onClick = onLeave) {
                Text(if (joined) "LEAVE THIS RIDE" else "STOP SHARING THIS RIDE")
            }
        }
    }
}

/**
 * The retention note as its own labelSmall line.
 */
@Composable
fun ShareRetentionNote(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Uses the same labelSmall style and onSurfaceVariant colour as the explanatory notes in the
    // other controls, so the retention text matches them wherever it is placed.
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier,
    )
}
