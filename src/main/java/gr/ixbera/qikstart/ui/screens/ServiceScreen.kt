/*
 * Renders the service section as three views: a history of service visits, a form for logging a
 * new visit, and the detail of one visit. A locally remembered mode picks which view is shown.
 * ServiceScreen collects the view model's state, its save error and its last-saved id, passes the
 * parts each view needs, and turns the callbacks into mode changes or calls to saveVisit and
 * deleteVisit. The form keeps every field in remembered state, rebuilds a VisitInput and a
 * VisitDraft on each recomposition, and enables saving only when ServiceLog.problems finds
 * nothing. A successful save is noticed through the saved id, which sends the screen back to
 * history before that id is consumed.
 */
package gr.ixbera.qikstart.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import gr.ixbera.qikstart.domain.service.ChecklistRow
import gr.ixbera.qikstart.domain.service.ServiceLog
import gr.ixbera.qikstart.domain.service.ServiceLogProblem
import gr.ixbera.qikstart.domain.service.ServiceRecord
import gr.ixbera.qikstart.domain.service.VisitDraft
import gr.ixbera.qikstart.domain.service.VisitEntry
import gr.ixbera.qikstart.domain.service.VisitJob
import gr.ixbera.qikstart.ui.components.BooleanRow
import gr.ixbera.qikstart.ui.components.formatInvoiceCost
import gr.ixbera.qikstart.ui.components.formatKmValue
import gr.ixbera.qikstart.ui.components.formatOdometerKm
import gr.ixbera.qikstart.ui.components.plural
import gr.ixbera.qikstart.ui.theme.PartText
import gr.ixbera.qikstart.ui.theme.amber
import gr.ixbera.qikstart.ui.theme.partTint
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Built once, when the file's top-level properties are set up, so the locale is read a single time
 * and a later change of the default locale does not reach this formatter. The pattern gives the
 * full month name and a four-digit year.
 */
private val monthYearStamp: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())

/**
 * Gives the day without a leading zero, a short month name and a four-digit year. Like
 * monthYearStamp, it keeps the default locale that was current when it was first built.
 */
private val dayStamp: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault())

/** Month and year of [epochMs] in the device zone. */
fun monthYearText(epochMs: Long): String =
    monthYearStamp.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))

/** Day, short month and year of [epochMs] in the device zone. */
fun dayText(epochMs: Long): String =
    dayStamp.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))

/** Parses a number, accepting a comma as the decimal separator. */
private fun parseNumber(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()

/** Start-of-day epoch millis for a calendar date, in the device zone. */
private fun startOfDay(date: LocalDate): Long =
    date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** Today's date in the device zone. */
private fun today(): LocalDate = LocalDate.now(ZoneId.systemDefault())

/**
 * Service screen switching between history, new log and visit detail; saving returns to history.
 * [onOpenDueNext] is handed to the history content.
 */
@Composable
fun ServiceScreen(onOpenDueNext: () -> Unit = {}) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same view
    // model is reused across recompositions of this screen.
    val viewModel: ServiceViewModel = viewModel()
    // All three flows are collected with collectAsStateWithLifecycle, which pauses collection
    // while the lifecycle is below STARTED. Each new value recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val problem by viewModel.saveError.collectAsStateWithLifecycle()
    val savedId by viewModel.lastSavedSessionId.collectAsStateWithLifecycle()
    // The mode is held with remember, not rememberSaveable, so a configuration change that
    // rebuilds the composition starts again at History.
    var mode by remember { mutableStateOf<ServiceMode>(ServiceMode.History) }

    // After a save, go back to the history and consume the saved id.
    LaunchedEffect(savedId) {
        if (savedId != null) {
            mode = ServiceMode.History
            // Called after the mode switch, so the saved id is handled only once and does not pull
            // the screen back to History on a later recomposition.
            viewModel.consumeLastSaved()
        }
    }

    // mode is a delegated var, which cannot be smart-cast. Copying it into current lets the Detail
    // branch read visitId.
    when (val current = mode) {
        // Opening the log form clears any save error left from an earlier attempt, so a fresh form
        // does not start with an old message.
        ServiceMode.History ->
            ServiceHistoryContent(
                state = state,
                onOpenVisit = { mode = ServiceMode.Detail(it) },
                onLogService = { viewModel.clearSaveError(); mode = ServiceMode.Log },
                onOpenDueNext = onOpenDueNext,
            )

        // The form stays open after onSave. It only closes when the saved-id effect above sees a
        // new id, so a failed save keeps the user's input and shows the error passed in as
        // problem.
        ServiceMode.Log ->
            LogServiceContent(
                state = state,
                problem = problem,
                onCancel = { viewModel.clearSaveError(); mode = ServiceMode.History },
                onSave = viewModel::saveVisit,
            )

        is ServiceMode.Detail -> {
            // The visit is looked up again in the current history on every recomposition. It is
            // null once the visit has been deleted or is not in the list, and VisitDetailContent
            // shows a message for that case.
            val entry = state.history.visits.firstOrNull { it.visit.id == current.visitId }
            // Delete calls the view model and switches back to History at once, without waiting
            // for the deletion to finish.
            VisitDetailContent(
                entry = entry,
                onBack = { mode = ServiceMode.History },
                onDelete = { viewModel.deleteVisit(it); mode = ServiceMode.History },
            )
        }
    }
}

// Service history: header with odometer, the visit and loose job lists,
// and the due-next line.
@Composable
fun ServiceHistoryContent(
    state: ServiceUiState,
    onOpenVisit: (Long) -> Unit,
    onLogService: () -> Unit,
    onOpenDueNext: () -> Unit,
) {
    // The whole view scrolls as one column, so long visit and job lists need no lazy list.
    val history = state.history
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        // Header row: the title on the left and the current odometer on the right, bottom-aligned
        // so the two baselines sit level.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text("Service", style = MaterialTheme.typography.titleLarge)
            Column(horizontalAlignment = Alignment.End) {
                // With no odometer reading, a dash is shown in the muted colour in place of a
                // number.
                val odo = state.currentOdometerKm
                Text(
                    odo?.let { formatOdometerKm(it) } ?: "—",
                    style = MaterialTheme.typography.titleLarge,
                    color = if (odo != null) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "on the clock",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // With an empty history, an explanation and the log button replace the lists. Both
        // branches end with the same button and a spacer, so the due-next line below is always
        // shown.
        if (history.isEmpty) {
            EmptyHistoryCard()
            Spacer(Modifier.height(12.dp))
            Text(
                "Jobs come from your own service book. Add them once under " +
                    "Settings > Bike & Fuel, then tick them here.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            Button(onClick = onLogService, modifier = Modifier.fillMaxWidth()) {
                Text("Log a service")
            }
            Spacer(Modifier.height(12.dp))
        } else {
            // Visits are drawn in the order history.visits already holds. No sorting happens here.
            for (visit in history.visits) {
                VisitCard(entry = visit, onClick = { visitSelected(onOpenVisit, visit) })
                Spacer(Modifier.height(12.dp))
            }

            // The loose-jobs section and its heading appear only when there is at least one job
            // without a visit.
            if (history.looseJobs.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Earlier jobs (no visit recorded)",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                for (job in history.looseJobs) {
                    // The item name is null when the job has no itemId or when itemNames has no
                    // entry for it. LooseJobRow then falls back to its default title.
                    LooseJobRow(
                        job = job,
                        name = job.itemId?.let { state.itemNames[it] },
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }

            Spacer(Modifier.height(4.dp))
            Button(onClick = onLogService, modifier = Modifier.fillMaxWidth()) {
                Text("Log a service")
            }
            Spacer(Modifier.height(12.dp))
        }

        // Always shown, whether the history is empty or not.
        DueNextLine(state.dueCount, onOpenDueNext)
    }
}

// Shown in place of the visit list when no service visits exist.
@Composable
private fun EmptyHistoryCard() {
    Card(Modifier.fillMaxWidth()) {
        Text(
            "No service visits yet",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Draws a clickable summary card for one visit: month and year with the odometer in amber, then
 * garage and day, the job chips, and a footer with the job count and cost.
 */
@Composable
private fun VisitCard(entry: VisitEntry, onClick: () -> Unit) {
    val visit = entry.visit
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Column(Modifier.padding(horizontal = 15.dp, vertical = 14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(monthYearText(visit.atEpochMs), style = MaterialTheme.typography.titleMedium)
                Text(
                    formatKmValue(visit.odometerKm),
                    style = MaterialTheme.typography.labelLarge,
                    color = amber,
                )
            }
            // A null or blank garage is dropped before joining, so the line then shows only the
            // day, with no stray separator.
            Text(
                listOfNotNull(visit.garage?.takeIf { it.isNotBlank() }, dayText(visit.atEpochMs))
                    .joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The chips and their spacer are skipped entirely for a visit with no jobs in its
            // list.
            if (entry.jobs.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                JobChips(entry.jobs)
            }
            Spacer(Modifier.height(11.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
            Spacer(Modifier.height(9.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count comes from entry.jobCount, not from the chip list. Zero shows a plain
                // phrase; any other count goes through plural, for example 3 and "job".
                Text(
                    if (entry.jobCount == 0) "no jobs recorded" else plural(entry.jobCount, "job"),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The cost is shown only when the visit has one. A null cost leaves the footer
                // with just the job count on the left.
                visit.cost?.let { Text(formatInvoiceCost(it), style = MaterialTheme.typography.labelLarge) }
            }
        }
    }
}

/**
 * Turns a card tap into the visit's id, which ServiceScreen uses to open the detail view.
 */
private fun visitSelected(onSelect: (Long) -> Unit, entry: VisitEntry) {
    onSelect(entry.visit.id)
}

/**
 * Wraps the job names into chips. One-off jobs get partTint and service-book jobs get
 * surfaceVariant, so the two kinds can be told apart on the card.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun JobChips(jobs: List<VisitJob>) {
    // FlowRow wraps the chips onto further rows when they don't fit.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each job becomes a small tinted surface holding its name. FlowRow moves chips that don't
        // fit onto further rows, 6dp apart in both directions.
        jobs.forEach { job ->
            Surface(
                shape = MaterialTheme.shapes.small,
                color = if (job.isOneOff) partTint else MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Text(
                    job.name,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Draws a job recorded without a visit, on a muted card that is not clickable.
 */
@Composable
private fun LooseJobRow(job: ServiceRecord, name: String?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            // The title uses the first of these that exists: a non-blank note, the looked-up item
            // name, then the fixed "General job".
            Text(
                job.note?.takeIf { it.isNotBlank() } ?: name ?: "General job",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                buildString {
                    append(dayText(job.atEpochMs))
                    // The odometer is appended only when the job has one, so a job without a
                    // reading shows just the day.
                    job.odometerKm?.let { append(" · ${formatKmValue(it)}") }
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The summary line for service lines that are due. The whole line is tappable and opens the
 * due-next view through onClick.
 */
@Composable
private fun DueNextLine(count: Int, onClick: () -> Unit) {
    // A count of 0 gives the "Nothing due" text. Any other count goes through plural, so 1 gives
    // the singular "line" form and 2 the plural. Because clickable comes before padding, the
    // padded area is part of the tap target.
    Text(
        if (count == 0) "Nothing due. The service lines live under Settings > Bike & Fuel."
        else "${plural(count, "line")} due or overdue — see Settings > Bike & Fuel.",
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The new-visit form. All field values live only in this composable's remembered state, so Cancel
 * or leaving the form discards them. The view model sees the visit only through onSave.
 */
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
    // Garage, cost and note are free text. Cost and odometer are parsed only when the VisitInput
    // is built below.
    var garage by remember { mutableStateOf("") }
    var cost by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // oneOff is the text of the add-job field. oneOffNames holds the names already added, kept
    // unique by the Add button.
    var oneOff by remember { mutableStateOf("") }
    var oneOffNames by remember { mutableStateOf(emptyList<String>()) }
    // Ids of the service-book items ticked in the checklist. Toggling a row replaces the whole
    // set, so the state change recomposes the form.
    var selectedIds by remember { mutableStateOf(emptySet<Long>()) }
    var showDatePicker by remember { mutableStateOf(false) }

    // Runs again whenever the current odometer changes, but fills the field only while it is
    // blank, so a typed value is never overwritten. "%.0f" rounds to a whole number, for example
    // 12345.6 becomes "12346".
    LaunchedEffect(state.currentOdometerKm) {
        if (odometer.isBlank()) {
            odometer = state.currentOdometerKm?.let { "%.0f".format(it) }.orEmpty()
        }
    }

    // Rebuilt on every recomposition from the fields. An odometer that doesn't parse becomes 0.0,
    // while a cost that doesn't parse becomes null, the same as an empty field. itemIds keeps only
    // ticked ids present in state.items, in the items' order: ticked {5, 2} with items 2, 3, 5
    // gives [2, 5].
    val visit = VisitInput(
        atEpochMs = startOfDay(date),
        odometerKm = parseNumber(odometer) ?: 0.0,
        garage = garage,
        cost = parseNumber(cost),
        note = note.ifBlank { null },
        itemIds = state.items.filter { it.id in selectedIds }.map { it.id },
        oneOffNames = oneOffNames,
    )
    // The draft copies the input with id 0 and is checked against the current wall-clock time. The
    // resulting list both enables the Save button and supplies the inline message.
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
        // Date button and odometer field share the row equally through weight(1f), top-aligned so
        // they start at the same height.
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
        // Known garages appear as chips only when there are some. Tapping one replaces the garage
        // field's whole text with that name.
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
            // Removing a one-off uses the list's minus, which drops the first match. Added names
            // are unique, so only that entry goes.
            LogServiceItemsCard(
                state = state,
                selectedIds = selectedIds,
                onSelectedIds = { selectedIds = it },
                oneOffNames = oneOffNames,
                onRemoveOneOff = { name -> oneOffNames = oneOffNames.minus(name) },
            )
        }

        Spacer(Modifier.height(6.dp))
        // Counts ticked items plus one-offs against all items plus one-offs. With 3 items, 1
        // ticked and 1 one-off added, this reads "2 of 4 ticked".
        val performed = selectedIds.size + oneOffNames.size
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
            // The name is trimmed first. An empty name or an exact, case-sensitive repeat is
            // ignored, but the field is cleared in every case. The button is disabled while the
            // field is blank.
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
        // Any comma typed here is read as a decimal point by parseNumber, so "12,50" becomes 12.5.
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
        // Shows one message at most: the save error passed in, or else the first problem of the
        // current draft.
        shown?.let {
            Text(
                it.message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(6.dp))
        }

        // Enabled only when the draft has no problems. A save error passed in as problem does not
        // disable it, so the user can retry the same input.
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
        // Opens on the day already chosen, so reopening the picker doesn't jump back to today. The
        // picker takes the day as UTC midnight, so the date is handed over in UTC too.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = date.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli(),
        )
        // Only OK with a selection changes the date. Dismissing, Cancel, or OK with nothing
        // selected leaves it unchanged. Reading the picked millis back in UTC returns the same
        // calendar day the picker showed.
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

/**
 * Shows the chosen date as a button that opens the picker. Its height is fixed at 56dp, the
 * default minimum height of Material 3 text fields, so it lines up with the odometer field beside
 * it.
 */
@Composable
private fun DateField(
    date: LocalDate,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    OutlinedButton(onClick = onClick, modifier = modifier.height(56.dp)) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "DATE",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The date is turned into start-of-day millis so that the shared dayText formatter can
            // be reused.
            Text(
                text = dayText(startOfDay(date)),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * One tickable checklist row for a service-book item. The summary shows the odometer reading when
 * the item was last done, or "never done" when there is none.
 */
@Composable
private fun ChecklistRow(row: ChecklistRow, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    BooleanRow(
        title = row.item.name,
        summary = row.lastDoneKm?.let { "done ${formatKmValue(it)}" } ?: "never done",
        checked = checked,
        onCheckedChange = onCheckedChange,
    )
}

// The log form's checklist: one row per service line, then the one-off jobs, each removable.
@Composable
private fun LogServiceItemsCard(
    state: ServiceUiState,
    selectedIds: Set<Long>,
    onSelectedIds: (Set<Long>) -> Unit,
    oneOffNames: List<String>,
    onRemoveOneOff: (String) -> Unit,
) {
    // Service-book rows come first, then the one-off jobs, so newly added one-offs appear at the
    // bottom.
    Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
        // Each toggle builds a new set with the item's id added or removed and hands it back
        // through onSelectedIds. Ticking an already-ticked id leaves the set unchanged.
        for (row in state.checklist) {
            ChecklistRow(row, row.item.id in selectedIds) { checked ->
                onSelectedIds(if (checked) selectedIds + row.item.id else selectedIds - row.item.id)
            }
        }
        // One-off names use the PartText colour, the same marking used for one-off jobs on the
        // detail screen.
        for (name in oneOffNames) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(name, style = MaterialTheme.typography.bodyMedium, color = PartText)
                TextButton(onClick = { onRemoveOneOff(name) }) { Text("Remove") }
            }
        }
    }
}

// Detail screen for one service visit: the visit header, its cost, its jobs,
// the note, and the confirm-delete dialog.
@Composable
fun VisitDetailContent(
    entry: VisitEntry?,
    onBack: () -> Unit,
    onDelete: (Long) -> Unit,
) {
    // Whether the delete confirmation is open. It is local state, so it closes whenever this view
    // leaves the composition.
    var confirmDelete by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        TextButton(onClick = onBack) { Text("← Back") }

        // With no visit, only the Back button and a message are shown, and return@Column ends just
        // the column's content. The dialog check below also requires a non-null entry.
        if (entry == null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "That visit is no longer here.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            return@Column
        }

        val visit = entry.visit
        Spacer(Modifier.height(4.dp))
        Text(dayText(visit.atEpochMs), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(2.dp))
        // Odometer first, then the garage, which is dropped when null or blank.
        Text(
            listOfNotNull(
                formatKmValue(visit.odometerKm),
                visit.garage?.takeIf { it.isNotBlank() },
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The cost is copied into a local value so it can be smart-cast after the null check.
        val cost = visit.cost
        if (cost != null) {
            Spacer(Modifier.height(4.dp))
            Text(formatInvoiceCost(cost), style = MaterialTheme.typography.titleMedium)
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "JOBS DONE",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                // An empty job list shows a single explanatory line inside the card, not an empty
                // card.
                if (entry.jobs.isEmpty()) {
                    Text(
                        "No jobs were recorded for this visit.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // One-off jobs are drawn in PartText and service-book jobs in the normal text
                // colour.
                for (job in entry.jobs) {
                    Text(
                        job.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (job.isOneOff) PartText else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }
            }
        }

        // A blank note is treated like a missing one and takes no space.
        val note = visit.note?.takeIf { it.isNotBlank() }
        if (note != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                note,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(20.dp))
        OutlinedButton(
            onClick = { confirmDelete = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Delete visit") }
    }

    // entry is a plain parameter, so the null check here smart-casts it inside the dialog. A null
    // entry never shows the dialog.
    if (confirmDelete && entry != null) {
        // Confirming closes the dialog first and then passes the visit id to onDelete. The message
        // counts the jobs from jobCount through plural.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDelete(entry.visit.id)
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete this visit?") },
            text = {
                Text(
                    "The visit on ${dayText(entry.visit.atEpochMs)} and its " +
                        "${plural(entry.jobCount, "job")} will be removed from the bike's history. " +
                        "This cannot be undone.",
                )
            },
        )
    }
}
