package gr.ixbera.qikstart.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Both formatters are built once with the locale current when the file is first used, so a later
 * locale change is not reflected in their month names.
 */
private val monthYearStamp: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())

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
 * [onBack] is handed to the history content.
 */
@Composable
fun ServiceScreen(onBack: () -> Unit = {}) {
    val viewModel: ServiceViewModel = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val problem by viewModel.saveError.collectAsStateWithLifecycle()
    val savedId by viewModel.lastSavedSessionId.collectAsStateWithLifecycle()
    // Kept with remember, so the screen falls back to History when the composition is recreated.
    var mode by remember { mutableStateOf<ServiceMode>(ServiceMode.History) }

    // After a save, go back to the history and consume the saved id.
    LaunchedEffect(savedId) {
        // The effect reruns whenever savedId changes, and only a non-null id switches back to the
        // history.
        if (savedId != null) {
            mode = ServiceMode.History
            viewModel.consumeLastSaved()
        }
    }

    // Copying mode into a local val lets the Detail branch smart-cast to read visitId.
    when (val current = mode) {
        // Opening or leaving the log clears the save error so an earlier failure does not show on
        // a fresh form.
        ServiceMode.History ->
            ServiceHistoryContent(
                state = state,
                onVisitClick = { mode = ServiceMode.Detail(it) },
                onNewLog = { viewModel.clearSaveError(); mode = ServiceMode.Log },
                onBack = onBack,
            )

        ServiceMode.Log ->
            LogServiceContent(
                state = state,
                problem = problem,
                onBack = { viewModel.clearSaveError(); mode = ServiceMode.History },
                onSave = viewModel::saveVisit,
            )

        is ServiceMode.Detail -> {
            // Null when no loaded visit has this id, for example after a delete.
            val entry = state.history.visits.firstOrNull { it.visit.id == current.visitId }
            VisitDetailContent(
                entry = entry,
                onBack = { mode = ServiceMode.History },
                onDelete = { viewModel.deleteVisit(it); mode = ServiceMode.History },
            )
        }
    }
}
