package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.domain.service.ServiceLog
import gr.ixbera.qikstart.domain.service.ServiceLogProblem
import gr.ixbera.qikstart.domain.service.VisitDraft
import java.time.Instant
import java.time.ZoneId

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun LogServiceContent(
    state: ServiceUiState,
    problem: ServiceLogProblem?,
    onCancel: () -> Unit,
    onSave: (VisitInput) -> Unit,
) {
    // The visit doesn't always happen today, so the date is adjustable.
    var date by remember { mutableStateOf(today()) }
    // Mileage is prefilled from the current odometer reading while the field is blank.
    var odometer by remember { mutableStateOf("") }
    // Form state is held with remember, so it resets whenever this content leaves composition.
    var garage by remember { mutableStateOf("") }
    var cost by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var oneOff by remember { mutableStateOf("") }
    var oneOffNames by remember { mutableStateOf(emptyList<String>()) }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var showDatePicker by remember { mutableStateOf(false) }

    // Keyed on the reading, so a late-loading odometer still fills the field. It only writes while
    // the field is blank, so anything typed is never overwritten. "%.0f" rounds to whole km, e.g.
    // 12345.6 becomes "12346"; a null reading leaves the field empty.
    LaunchedEffect(state.currentOdometerKm) {
        if (odometer.isBlank()) {
            odometer = state.currentOdometerKm?.let { "%.0f".format(it) }.orEmpty()
        }
    }

    // Rebuilt on every recomposition from the raw field text. Odometer text that doesn't parse
    // becomes 0.0, and the validation below judges that value. Item ids are taken from state.items
    // in list order, so a selected id no longer in the list is dropped.
    val visit = VisitInput(
        atEpochMs = startOfDay(date),
        odometerKm = parseNumber(odometer) ?: 0.0,
        garage = garage,
        cost = parseNumber(cost),
        note = note.ifBlank { null },
        itemIds = state.items.filter { it.id in selectedIds }.map { it.id },
        oneOffNames = oneOffNames,
    )
    // The draft gets id 0L and the current time, so the checks see the same values that Save would
    // send. Save is enabled only when this list is empty.
    val problems = ServiceLog.problems(
        VisitDraft(
            0L,
            visit.atEpochMs,
            visit.odometerKm,
            visit.garage,
            visit.cost,
            visit.note,
            visit.itemIds,
            visit.oneOffNames,
        ),
        System.currentTimeMillis(),
    )
    // A problem passed in wins; otherwise the first live problem of the draft is shown.
    val shown = problem ?: problems.firstOrNull()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("New service", style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onCancel) { Text("Cancel") }
        }

        Spacer(Modifier.height(10.dp))
        Text(
            "WHEN AND WHERE",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            DateField(
                date = date,
                modifier = Modifier.weight(1f),
                onClick = { showDatePicker = true },
            )
            OutlinedTextField(
                value = odometer,
                onValueChange = { odometer = it },
                modifier = Modifier.weight(1f),
                label = { Text("Odometer km") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = garage,
            onValueChange = { garage = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Garage") },
            placeholder = { Text("e.g. Main Street Motors") },
            singleLine = true,
        )
        // Tapping a chip replaces the garage text rather than appending to it.
        if (state.garages.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                state.garages.forEach { known ->
                    SuggestionChip(
                        onClick = { garage = known },
                        label = { Text(known) },
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "WHAT WAS DONE — TICK ALL THAT APPLY",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(6.dp))
        Card(modifier = Modifier.fillMaxWidth()) {
            // Removal is by name, which is safe only because Add keeps names unique.
            LogServiceItemsCard(
                state = state,
                selectedIds = selectedIds,
                onSelectedIds = { selectedIds = it },
                oneOffNames = oneOffNames,
                onRemoveOneOff = { name -> oneOffNames = oneOffNames.minus(name) },
            )
        }

        Spacer(Modifier.height(6.dp))
        val performed = selectedIds.size + oneOffNames.size
        // One-offs count as both ticked and total. For example, 3 list items with 2 ticked plus 1
        // one-off reads "3 of 4".
        val total = state.items.size + oneOffNames.size
        Text(
            text = "$performed of $total ticked · the rest stay open",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = oneOff,
                onValueChange = { oneOff = it },
                modifier = Modifier.weight(1f),
                label = { Text("Job not in your list") },
                placeholder = { Text("e.g. Fork seals") },
                singleLine = true,
            )
            // Input is trimmed, and empty or duplicate names are ignored, so one-off names stay
            // unique. The field is cleared even when nothing is added.
            OutlinedButton(
                onClick = {
                    val name = oneOff.trim()
                    if (name.isNotEmpty() && name !in oneOffNames) {
                        oneOffNames = oneOffNames + name
                    }
                    oneOff = ""
                },
                enabled = oneOff.isNotBlank(),
            ) { Text("Add") }
        }

        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = cost,
            onValueChange = { cost = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Total cost € — optional, fill in later if needed") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Note — optional") },
        )

        Spacer(Modifier.height(12.dp))
        // Only one message is shown at a time, even when several checks fail.
        shown?.let {
            Text(
                it.message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(6.dp))
        }

        // Only live draft problems disable saving. A problem passed in from outside is shown above
        // but doesn't block a retry.
        Button(
            onClick = { onSave(visit) },
            modifier = Modifier.fillMaxWidth(),
            enabled = problems.isEmpty(),
        ) { Text("Save visit") }

        Spacer(Modifier.height(8.dp))
        Text(
            "One visit, one mileage, as many jobs as were done. The bike's clock is asked once — not once per job.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    if (showDatePicker) {
        // Opens on the day already chosen, so reopening the picker doesn't jump back to today.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = startOfDay(date),
        )
        // The picker reports the chosen day as UTC midnight, so it is read back in UTC. Reading it
        // in the local zone could give the previous day west of UTC. With no selection, OK keeps
        // the old date.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        datePickerState.selectedDateMillis?.let { picked ->
                            date = Instant.ofEpochMilli(picked)
                                .atZone(ZoneId.of("UTC"))
                                .toLocalDate()
                        }
                        showDatePicker = false
                    },
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("Cancel") }
            },
        ) { DatePicker(state = datePickerState) }
    }
}
