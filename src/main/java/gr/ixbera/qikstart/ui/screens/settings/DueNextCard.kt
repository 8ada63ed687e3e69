/*
 * Builds two settings cards. The odometer card keeps the typed text as local state and parses it
 * as a positive decimal. A suggestion can fill the field, but nothing is saved until the button
 * passes the number to onAddReading. The due-next card draws one row per ServiceStatus. Each row
 * opens its own dialog whose two interval boxes are sent back through onSetInterval, and
 * stateLabel and reminderDetail turn each status into its label and explanation.
 */
package gr.ixbera.qikstart.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import gr.ixbera.qikstart.domain.service.OdometerSuggestion
import gr.ixbera.qikstart.domain.service.ServiceItem
import gr.ixbera.qikstart.domain.service.ServiceState
import gr.ixbera.qikstart.domain.service.ServiceStatus
import gr.ixbera.qikstart.ui.components.formatKm
import gr.ixbera.qikstart.ui.components.formatKmValue
import gr.ixbera.qikstart.ui.components.formatOdometerKm
import gr.ixbera.qikstart.ui.components.plural
import gr.ixbera.qikstart.ui.theme.amber

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pattern "d MMM yyyy" gives the day with no leading zero, the short month name and a four-digit
 * year. The locale is read once, when this top-level property is initialised, not on each call.
 */
private val dayStamp = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())

/**
 * Accepts a comma as the decimal mark, so " 12,5 " becomes "12.5" and then 12.5. Empty or
 * non-numeric text gives null, and so does "1,234.5", because it turns into "1.234.5".
 */
private fun parseNumber(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()

/**
 * Converts to the device's time zone before formatting, so the day shown is the local calendar day
 * of that instant.
 */
private fun dateText(epochMs: Long): String =
    dayStamp.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))

/** The bike's odometer reading, with a field to enter a new one. */
@Composable
fun OdometerCard(
    currentOdometerKm: Double?,
    latestReadingAtMs: Long?,
    suggestion: OdometerSuggestion?,
    onAddReading: (Double) -> Unit,
) {
    // Holds the raw text exactly as typed. Parsing happens again on every recomposition from this
    // string.
    var reading by remember { mutableStateOf("") }
    val parsed = parseNumber(reading)
    // Zero, negative, empty or unparsable input leaves the save button disabled.
    val valid = parsed != null && parsed > 0

    SettingsCard(title = "Odometer") {
        if (currentOdometerKm != null) {
            Text(text = formatOdometerKm(currentOdometerKm), style = MaterialTheme.typography.titleLarge)
            // The date note appears only when a timestamp exists as well as a reading.
            latestReadingAtMs?.let { SettingsNote("read on ${dateText(it)}") }
        } else {
            SettingsStatement("No reading yet")
            SettingsNote(
                "Enter the number on the clock. The app cannot know it until you do — there is nothing to read it from.",
            )
        }

        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = reading,
            onValueChange = { reading = it },
            label = { Text("From the clock (km)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )

        // The suggestion only fills the field; nothing is saved until the button below is pressed.
        if (suggestion != null) {
            Spacer(Modifier.height(8.dp))
            // "%.0f" rounds to a whole number using the default locale, so 12345.6 fills the field
            // with "12346". The user can still edit that text before saving.
            OutlinedButton(
                onClick = { reading = "%.0f".format(suggestion.suggestedReadingKm) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    "Add the ${formatKm(suggestion.recordedSinceMetres)} recorded since the last " +
                        "reading (${formatOdometerKm(suggestion.suggestedReadingKm)})",
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // The button is enabled only when parsed is a positive number, so the 0.0 fallback is
        // never reached by a real press. The field is cleared after the value is handed to the
        // caller.
        Button(
            onClick = {
                onAddReading(parsed ?: 0.0)
                reading = ""
            },
            enabled = valid,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Save odometer reading")
        }
    }
}

/** Per-item next-due lines — counted from what you enter (kilometres from your service book, a date), never guessed. */
@Composable
fun DueNextCard(
    statuses: List<ServiceStatus>,
    onSetInterval: (ServiceItem, Int?, Int?) -> Unit,
) {
    SettingsCard(
        title = "Due next",
        body = "Counted from the figures you entered on each line and from the bike's " +
            "odometer. Nothing here is guessed.",
    ) {
        // With no statuses, a placeholder is shown and the early return skips the row loop.
        if (statuses.isEmpty()) {
            SettingsStatement("The standard service lines will appear here.")
            return@SettingsCard
        }
        statuses.forEachIndexed { index, status ->
            if (index > 0) Spacer(Modifier.height(10.dp))
            ReminderRow(status = status, onSetInterval = onSetInterval)
        }
    }
}

@Composable
private fun ReminderRow(
    status: ServiceStatus,
    onSetInterval: (ServiceItem, Int?, Int?) -> Unit,
) {
    // Each row holds its own dialog flag, so opening one row's dialog does not affect the others.
    var showDialog by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(status.item.name, style = MaterialTheme.typography.titleMedium)
            Text(
                text = stateLabel(status.state),
                style = MaterialTheme.typography.labelSmall,
                color = when (status.state) {
                    // Only DUE and OVERDUE are drawn in amber. Every other state uses the muted
                    // colour.
                    ServiceState.DUE, ServiceState.OVERDUE -> amber
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
        // Puts the distance part first and the time part second, joined by ", or ". If the item
        // has neither interval, the text is empty and the line is skipped.
        val interval = buildList {
            status.item.intervalKm?.let { add("every ${formatKmValue(it)}") }
            status.item.intervalDays?.let { add("every ${plural(it, "day")}") }
        }.joinToString(", or ")
        if (interval.isNotEmpty()) {
            Text(
                interval,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = reminderDetail(status),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        OutlinedButton(onClick = { showDialog = true }) { Text("Set interval") }
    }

    // The dialog is placed outside the Column, so it does not take part in the row's layout.
    if (showDialog) {
        IntervalDialog(
            item = status.item,
            onDismiss = { showDialog = false },
            onSave = { km, days ->
                onSetInterval(status.item, km, days)
                showDialog = false
            },
        )
    }
}

@Composable
private fun IntervalDialog(
    item: ServiceItem,
    onDismiss: () -> Unit,
    onSave: (Int?, Int?) -> Unit,
) {
    // Each box starts from the item's current interval, or empty if none is set. Because remember
    // has no key, the text typed while the dialog is open is kept even if the item changes.
    var km by remember { mutableStateOf(item.intervalKm?.toString().orEmpty()) }
    var days by remember { mutableStateOf(item.intervalDays?.toString().orEmpty()) }
    // On Save, each box is trimmed and read as an Int. An empty or non-numeric box sends null,
    // meaning no reminder on that side, while other numbers pass through as typed. Cancel or
    // tapping outside only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(item.name) },
        text = {
            Column {
                Text(
                    "Enter the figures from your own service book. Leave a box empty for no " +
                        "reminder on that one — the app will not invent a number.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = km,
                    onValueChange = { km = it },
                    label = { Text("Every (km)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = days,
                    onValueChange = { days = it },
                    label = { Text("Or every (days)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(km.trim().toIntOrNull(), days.trim().toIntOrNull())
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The when covers every ServiceState with no else branch, so adding a new state stops this file
 * from compiling until a label is given here and in reminderDetail.
 */
private fun stateLabel(state: ServiceState): String = when (state) {
    ServiceState.NEEDS_INTERVAL -> "not set"
    ServiceState.NO_BASELINE -> "not counting yet"
    ServiceState.UPCOMING -> "upcoming"
    ServiceState.DUE -> "due"
    ServiceState.OVERDUE -> "overdue"
}

private fun reminderDetail(status: ServiceStatus): String = when (status.state) {
    ServiceState.NEEDS_INTERVAL ->
        "No interval set — set one from your service book and this line starts being tracked."
    ServiceState.NO_BASELINE -> {
        // Say which baseline is missing: a logged job, an odometer reading, or both.
        val needsLastJob = status.lastService == null ||
            (status.item.intervalKm != null && status.lastService?.odometerKm == null)
        // An odometer baseline matters only when a distance interval exists. With a day interval
        // only and a logged job, both flags are false and the fallback text is shown.
        val needsOdometer = status.item.intervalKm != null && status.currentOdometerKm == null
        // Example: a km interval, a job logged with its odometer, and no current reading gives
        // only needsOdometer, so the third message is shown.
        when {
            needsLastJob && needsOdometer ->
                "Log this job against the line with the clock reading, and enter an odometer " +
                    "reading — then the reminder has something to count from."
            needsLastJob ->
                "Log a job against this line with the clock reading it was done at, and the " +
                    "reminder has something to count from."
            needsOdometer ->
                "Enter an odometer reading so the distance reminder has a figure to count to."
            else -> "This line has no baseline yet."
        }
    }
    ServiceState.UPCOMING -> {
        // Lists the distance first and the date second. If neither value exists, the line reads
        // "Being tracked.".
        val next = buildList {
            status.nextDueKm?.let { add("at ${formatKmValue(it)}") }
            status.nextDueAtMs?.let { add("on ${dateText(it)}") }
        }
        if (next.isEmpty()) "Being tracked." else "Next " + next.joinToString(", or ")
    }
    ServiceState.DUE, ServiceState.OVERDUE -> {
        val phrase = buildList {
            // Only remainders that are zero or more are shown; a negative remainder is left out.
            // This phrase is built for both states but read only in the DUE branch.
            val kmLeft = status.remainingKm
            if (kmLeft != null && kmLeft >= 0) add("${formatKmValue(kmLeft)} to go")
            val daysLeft = status.remainingDays
            if (daysLeft != null && daysLeft >= 0) add("${plural(daysLeft.toInt(), "day")} to go")
        }.joinToString(", ")
        when (status.state) {
            // Overdue amounts are joined with " and ", distance first then days. If neither amount
            // exists, the text is just "Overdue.".
            ServiceState.OVERDUE -> buildList {
                status.overdueByKm?.let { add(formatKmValue(it)) }
                status.overdueByDays?.let { add(plural(it.toInt(), "day")) }
            }.joinToString(" and ").let { late ->
                if (late.isEmpty()) "Overdue." else "Overdue by $late"
            }
            else -> if (phrase.isEmpty()) "Due now." else "Due now — $phrase"
        }
    }
}
