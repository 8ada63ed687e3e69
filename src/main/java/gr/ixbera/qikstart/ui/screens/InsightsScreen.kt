/*
 * Renders the rider's insights screen from three flows of InsightsViewModel: a summary, this
 * month's rides and per-month totals, each collected with lifecycle awareness. When there is no
 * summary, or it counts zero rides, only an empty-state message is shown. Otherwise the screen
 * stacks stat cards, a clickable list of this month's rides, a weekly bar chart, all-time totals,
 * a month table, records, fuel running cost and a PDF export button. Both bar charts scale every
 * bar against the largest value in their own list. shareReport turns a generated file into a
 * FileProvider content URI and offers it through the system share chooser.
 */
package gr.ixbera.qikstart.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.platform.LocalContext
import gr.ixbera.qikstart.domain.insights.Insights
import gr.ixbera.qikstart.domain.insights.Month
import gr.ixbera.qikstart.domain.insights.Summary
import gr.ixbera.qikstart.domain.insights.TripStats
import gr.ixbera.qikstart.domain.insights.Week
import gr.ixbera.qikstart.ui.components.StatCard
import gr.ixbera.qikstart.ui.components.formatDurationLong
import gr.ixbera.qikstart.ui.components.formatKm
import gr.ixbera.qikstart.ui.components.formatKmShort
import gr.ixbera.qikstart.ui.components.formatChange
import gr.ixbera.qikstart.ui.components.plural
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Built once, when the file's top-level values are first initialised, so it keeps the default
 * locale of that moment; a week starting on 3 March prints as "3 Mar" in an English locale.
 */
private val weekStamp = DateTimeFormatter.ofPattern("d MMM", Locale.getDefault())

@Composable
fun InsightsScreen(onOpenTrip: (Long) -> Unit = {}) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // model and its flows survive recomposition.
    val model: InsightsViewModel = viewModel()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value when it returns.
    val summary by model.summary.collectAsStateWithLifecycle()
    val month by model.thisMonthRides.collectAsStateWithLifecycle()
    val months by model.months.collectAsStateWithLifecycle()
    val context = LocalContext.current

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Insights", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))

        // Copied into a local because a delegated property like summary cannot be smart-cast to
        // non-null after the check below.
        val s = summary
        // Covers both the time before the first summary arrives and a summary with no rides;
        // either way nothing below is drawn, including the export button.
        if (s == null || s.all.rides == 0) {
            Spacer(Modifier.height(40.dp))
            Text(
                "Nothing to show yet.\n\nThis fills in as you ride — monthly and weekly distance, " +
                    "your records, and what the bike actually costs to run.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            // Leaves only the Column's content lambda, so the outer composable still finishes
            // normally.
            return@Column
        }

        Text(
            "${plural(s.all.rides, "ride")} recorded so far",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(18.dp))

        // ── This month ────────────────────────────────────────────────────────────
        SectionTitle("This month")
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatCard(
                "DISTANCE", formatKm(s.thisMonth.distanceMetres), Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
            )
            StatCard("TIME", formatDurationLong(s.thisMonth.totalSeconds), Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatCard("RIDES", "${s.thisMonth.rides}", Modifier.weight(1f))
            StatCard("STOPS", "${s.thisMonth.stopCount}", Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // formatChange compares this month's distance with last month's; when it returns null the
        // fixed fallback sentence is appended instead.
        Text(
            "Last month: ${formatKm(s.lastMonth.distanceMetres)} over " +
                "${plural(s.lastMonth.rides, "ride")}. " +
                (s.thisMonth.distanceMetres.formatChange(s.lastMonth.distanceMetres)
                    ?: "No distance last month to compare against."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )

        // The rides themselves, not just their sum.
        if (month.isNotEmpty()) {
            // The spacer sits inside the check so an empty ride list leaves no extra gap.
            Spacer(Modifier.height(16.dp))
            MonthRides(month, onOpenTrip)
        }

        // ── Weekly bars ───────────────────────────────────────────────────────────
        Spacer(Modifier.height(24.dp))
        SectionTitle("Distance by week")
        Spacer(Modifier.height(10.dp))
        // WeekChart handles an empty or all-zero week list itself by showing a message instead of
        // bars.
        WeekChart(s.weeks)

        // ── All time ──────────────────────────────────────────────────────────────
        Spacer(Modifier.height(24.dp))
        SectionTitle("All time")
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatCard("DISTANCE", formatKm(s.all.distanceMetres), Modifier.weight(1f))
            StatCard("MOVING", formatDurationLong(s.all.movingSeconds), Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatCard("RIDES", "${s.all.rides}", Modifier.weight(1f))
            StatCard("STOPS", "${s.all.stopCount}", Modifier.weight(1f))
        }

        // ── Month by month ────────────────────────────────────────────────────────
        if (months.any { it.totals.rides > 0 }) {
            // The section is hidden unless at least one month has a ride, so a non-empty list of
            // months with zero rides still shows nothing.
            Spacer(Modifier.height(24.dp))
            SectionTitle("Month by month")
            Spacer(Modifier.height(8.dp))
            MonthTable(months)
        }

        // ── Records ───────────────────────────────────────────────────────────────
        Spacer(Modifier.height(24.dp))
        SectionTitle("Records")
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatCard(
                "LONGEST RIDE", formatKm(s.records.longestRideMetres),
                Modifier.weight(1f),
            )
            StatCard(
                "FASTEST", "%.0f km/h".format(s.records.fastestRideMaxKmh),
                Modifier.weight(1f),
            )
        }

        // ── What it costs to run ──────────────────────────────────────────────────
        Spacer(Modifier.height(24.dp))
        SectionTitle("What it costs")
        Spacer(Modifier.height(8.dp))
        // RunningCost shows its own hint when no fuel data exists, so this section always renders
        // something.
        RunningCost(s)

        // ── Report ────────────────────────────────────────────────────────────────
        Spacer(Modifier.height(24.dp))
        SectionTitle("Report")
        Spacer(Modifier.height(8.dp))
        Text(
            "A PDF with every ride this month and the monthly totals, written on the phone. " +
                "Nothing is uploaded — the file is only offered to whichever app you pick.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(10.dp))
        // Null until an export reports back; plain remember keeps it across recomposition but not
        // across a configuration change.
        val status = remember { mutableStateOf<String?>(null) }
        OutlinedButton(
            onClick = { model.exportReport(context) { status.value = it } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Export this month as PDF") }
        // The status line appears only after the callback has supplied a non-null message.
        status.value?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }

        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Shared heading style so every section title matches the screen title.
    Text(text, style = MaterialTheme.typography.titleLarge)
}

/** Week-by-week distance as bars. */
@Composable
fun WeekChart(weeks: List<Week>) {
    // Read on each composition, so week labels follow the device's current time zone.
    val zone = ZoneId.systemDefault()
    // Largest weekly distance, or 0.0 for an empty list; both an empty list and all-zero weeks
    // lead to the message branch.
    val max = weeks.maxOfOrNull { it.distanceMetres } ?: 0.0

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            if (max <= 0.0) {
                Text(
                    "No distance in the last six weeks.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // A fixed 104 dp row with bottom alignment makes every bar grow upward from one
                // baseline, with its distance label sitting above it.
                Row(
                    modifier = Modifier.fillMaxWidth().height(104.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Each week gets an equal weight(1f) column; with a best week of 20 km, a 12
                    // km week gets fraction 0.6, and coerceIn keeps any value outside 0..1 from
                    // stretching or inverting the bar.
                    weeks.forEach { w ->
                        // Scaled to the best week rather than to a fixed maximum.
                        val fraction = (w.distanceMetres / max).toFloat().coerceIn(0f, 1f)
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Weeks without distance get no label, so their column holds only the
                            // stub bar.
                            if (w.distanceMetres > 0) {
                                Text(
                                    w.distanceMetres.formatKmShort(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            Spacer(Modifier.height(2.dp))
                            // Bar height is 68 dp times the fraction, never below 3 dp, so 0.6
                            // gives 40.8 dp and an empty week still shows a faint 3 dp stub in the
                            // muted colour.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height((68f * fraction).coerceAtLeast(3f).dp)
                                    .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                                    .background(
                                        if (w.distanceMetres > 0) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.18f),
                                    ),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Uses the same 8 dp spacing and weight(1f) per week as the bar row, which keeps
                // each date centred under its bar.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    weeks.forEach { w ->
                        Text(
                            Instant.ofEpochMilli(w.startEpochMs).atZone(zone)
                                .toLocalDate().format(weekStamp),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/** Every ride this month; tapping one passes its id to [onOpenTrip]. */
@Composable
fun MonthRides(
    rides: List<TripStats>,
    onOpenTrip: (Long) -> Unit,
) {
    // MonthRides lists each ride with its start time, stop count, duration and distance, and each
    // row is one touch target.
    val zone = ZoneId.systemDefault()
    // Remembered so the formatter is not rebuilt on every recomposition; a ride at 18:30 on
    // Tuesday the 4th prints as "Tue 4, 18:30" in an English locale.
    val stamp = remember {
        DateTimeFormatter.ofPattern("EEE d, HH:mm", Locale.getDefault())
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            // A divider goes before every row except the first, so dividers only ever sit between
            // rides.
            rides.forEachIndexed { index, ride ->
                if (index > 0) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
                // clickable comes before padding in the modifier chain, so the padded area is part
                // of the tap target and the tap reports the ride's id.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenTrip(ride.id) }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 lets the text column take all the width the distance on the right
                    // does not need.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            stamp.format(
                                Instant.ofEpochMilli(ride.startedAtEpochMs).atZone(zone),
                            ),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            "${ride.stopCount} stop(s) · ${Insights.duration(ride.totalSeconds)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(
                        formatKm(ride.distanceMetres),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/** A small bar per month, scaled to the month with the most distance. */
@Composable
fun MonthTable(months: List<Month>) {
    // Largest monthly distance, 0.0 when the list is empty; every month's bar is measured against
    // it.
    val max = months.maxOfOrNull { it.totals.distanceMetres } ?: 0.0
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            // The fraction is forced to 0 when the largest month is 0, which avoids dividing by
            // zero; 150 km against a best month of 300 km gives 0.5 and fills half the track.
            months.forEach { m ->
                val fraction = if (max > 0) (m.totals.distanceMetres / max).toFloat() else 0f
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        m.label,
                        modifier = Modifier.width(74.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The grey track always takes the full remaining width, while the coloured bar
                    // inside is drawn only for a positive fraction.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    ) {
                        if (fraction > 0f) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(fraction)
                                    .height(10.dp)
                                    .clip(RoundedCornerShape(5.dp))
                                    .background(MaterialTheme.colorScheme.primary),
                            )
                        }
                    }
                    // A month with no rides shows a dash rather than a zero distance; fixed label
                    // and value widths keep the tracks aligned from row to row.
                    Text(
                        if (m.totals.rides == 0) "—" else m.totals.distanceMetres.formatKmShort(),
                        modifier = Modifier.width(64.dp),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(Modifier.height(9.dp))
            }
        }
    }
}

@Composable
private fun RunningCost(s: Summary) {
    // Local copy so the null check below smart-casts it for the rest of the block.
    val f = s.fuel
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Without any fuel record the card only shows a hint and returns early from the Column
            // content.
            if (f == null) {
                Text(
                    "Log a fuel top-up on the Fuel tab and this fills in.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                return@Column
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Two decimals and no currency sign, so a total of 123.456 shows as "123.46".
                StatCard("SPENT ON FUEL", "%.2f".format(f.totalCost), Modifier.weight(1f))
                // Three decimals, or a dash when the summary has no cost per km; 0.0456 shows as
                // "0.046".
                StatCard(
                    "COST / KM",
                    s.costPerKm?.let { "%.3f".format(it) } ?: "—",
                    Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(10.dp))
            // The first matching case wins: no cost per km asks for another top-up, no consumption
            // shows the odometer span, otherwise both figures are shown; a span of 1234.6 km
            // rounds to 1235 km.
            Text(
                when {
                    s.costPerKm == null ->
                        "Cost per kilometre needs two odometer readings. Add a second top-up."
                    f.litresPer100Km == null ->
                        "Cost per kilometre is against the odometer, over " +
                            "${f.odometerSpanKm.roundToInt()} km. Consumption needs the next FULL tank."
                    else ->
                        "Consumption %.1f L/100 km · about ".format(f.litresPer100Km) +
                            "%.2f per 100 km, measured over ".format(s.costPer100Km ?: 0.0) +
                            "${f.odometerSpanKm.roundToInt()} km."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(6.dp))
            // Spells out that cost uses the odometer span of the fuel record, not the distance the
            // app tracked.
            Text(
                "Cost is measured against the odometer span the fuel record covers, not " +
                    "against the distance the app happened to record — those are only the " +
                    "same if every single ride was tracked.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Open the generated report in whichever app the rider picks. */
internal fun shareReport(context: Context, file: File) {
    // The authority must match the FileProvider declared for the app, and the file must sit under
    // one of its configured paths; any failure here makes the function return quietly without
    // sharing.
    val uri = try {
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (_: Throwable) {
        return
    }
    // ACTION_SEND carries the content URI as EXTRA_STREAM with a PDF MIME type, and the read grant
    // lets the receiving app open a URI it has no permission for on its own.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "QikStart ride report")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser lets the rider pick the receiving app; FLAG_ACTIVITY_NEW_TASK allows starting it
    // from a context that is not an Activity.
    context.startActivity(
        Intent.createChooser(send, "Share the report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
