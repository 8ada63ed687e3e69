/*
 * Turns the app container's stored ride statistics into state for the insights screen and writes
 * them out as a PDF report. summary and stats are shared from the stats source while collected and
 * kept for 5 seconds after the last collector leaves. thisMonthRides and months are derived from
 * each stats emission, using the current clock and system zone. exportReport reads the cached
 * values of summary and stats, builds and writes the report on the IO dispatcher, then shares the
 * file and reports a message through onResult.
 */
package gr.ixbera.qikstart.ui.screens

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import gr.ixbera.qikstart.QikStartApplication
import gr.ixbera.qikstart.data.export.PdfReport
import gr.ixbera.qikstart.domain.insights.Insights
import gr.ixbera.qikstart.domain.insights.Month
import gr.ixbera.qikstart.domain.insights.Summary
import gr.ixbera.qikstart.domain.insights.TripStats
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Usage insights in one place: the headline summary, the month by month list
 * and the PDF report export.
 */
class InsightsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws if the running Application is not a QikStartApplication.
     */
    private val container = (app as QikStartApplication).container

    /**
     * Starts as null until the summary source first emits, and exportReport treats null as nothing
     * to report.
     */
    val summary: StateFlow<Summary?> = container.stats
        .observeSummary(ZoneId.systemDefault())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val stats: StateFlow<List<TripStats>> = container.stats.observeStats()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** This month's rides, oldest first */
    val thisMonthRides: StateFlow<List<TripStats>> = stats
        .map { all ->
            val zone = ZoneId.systemDefault()
            // The clock is read only when stats emits, so the month boundary moves only when new
            // stats arrive.
            val monthStart = Insights.monthStartMs(System.currentTimeMillis(), zone)
            // Rides at exactly the month start count as this month, and sorting by start time puts
            // the oldest first.
            all.filter { it.startedAtEpochMs >= monthStart }.sortedBy { it.startedAtEpochMs }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Six monthly buckets counted from the stored stats */
    val months: StateFlow<List<Month>> = stats
        .map { all ->
            Insights.monthlyBuckets(all, System.currentTimeMillis(), ZoneId.systemDefault(), 6)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Writes the PDF report into app storage in the background, then shares it */
    fun exportReport(context: Context, onResult: (String) -> Unit) {
        viewModelScope.launch {
            // This is the cached value, so it stays null unless summary has been collected and has
            // emitted.
            val currentSummary = summary.value
            if (currentSummary == null) {
                onResult("There is nothing to report yet.")
                return@launch
            }
            val outcome = runCatching {
                withContext(Dispatchers.IO) {
                    val zone = ZoneId.systemDefault()
                    val now = System.currentTimeMillis()
                    val report = Insights.buildReport(stats.value, currentSummary, now, zone)
                    // Falls back to internal files when getExternalFilesDir returns null, so the
                    // export still has a directory.
                    val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "exports")
                    dir.mkdirs()
                    // The stamp has minute precision, so 14:05 local time gives a name ending in
                    // 1405.
                    val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm")
                        .format(Instant.ofEpochMilli(now).atZone(zone))
                    val file = File(dir, "qikstart-report-$stamp.pdf")
                    PdfReport.write(report, file)
                    file
                }
            }
            // Both branches run back on the launching coroutine's dispatcher, after the IO work
            // has finished.
            outcome.fold(
                onSuccess = { file ->
                    shareReport(context, file)
                    onResult("Report saved as ${file.name}.")
                },
                onFailure = { failure ->
                    // A cleared model's cancellation is no write failure.
                    if (failure is CancellationException) throw failure
                    onResult("Could not write the report: ${failure.message ?: "unknown error"}.")
                },
            )
        }
    }
}
