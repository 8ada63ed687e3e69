package gr.ixbera.qikstart.domain.insights

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Turns recorded rides into totals, weekly and monthly buckets, personal
 * records and a printable report. Pure functions over a list of [TripStats].
 */
object Insights {

    /** Weeks start on Monday. */
    private val WEEK_START = DayOfWeek.MONDAY

    /**
     * Summarise [trips] as of [nowMs] in [zone]. The current time and zone
     * are parameters rather than reads of the system clock.
     */
    fun summarise(
        trips: List<TripStats>,
        fuel: FuelCost? = null,
        nowMs: Long,
        zone: ZoneId = ZoneId.of("UTC"),
        weekCount: Int = 6,
    ): Summary {
        // Rides with negative distance or a start after nowMs are left out of every figure below.
        // Sorting oldest first means that on a tie in records the earliest ride wins, because
        // maxByOrNull keeps the first maximum.
        val ridden = trips
            .filter { it.distanceMetres >= 0 && it.startedAtEpochMs <= nowMs }
            .sortedBy { it.startedAtEpochMs }

        val monthStart = monthStartMs(nowMs, zone)
        // One millisecond before this month's start is the last instant of the previous month, so
        // snapping it back to day 1 gives that month's start.
        val previousMonthStart = monthStartMs(monthStart - 1, zone)

        return Summary(
            all = Totals.of(ridden),
            thisMonth = Totals.of(ridden.filter { it.startedAtEpochMs >= monthStart }),
            lastMonth = Totals.of(ridden.filter {
                // The range is half-open, matching thisMonth's lower bound, so no ride counts in
                // both months.
                it.startedAtEpochMs >= previousMonthStart && it.startedAtEpochMs < monthStart
            }),
            weeks = weeklyBuckets(ridden, nowMs, zone, weekCount),
            records = records(ridden),
            fuel = fuel,
        )
    }

    /**
     * One bucket per week, oldest first, ending with the week containing
     * [nowMs]. Empty weeks are kept as zero buckets.
     */
    fun weeklyBuckets(
        trips: List<TripStats>,
        nowMs: Long,
        zone: ZoneId,
        count: Int = 6,
    ): List<Week> {
        // A zero or negative count gives no buckets rather than an error.
        if (count <= 0) return emptyList()
        val thisWeek = weekStartMs(nowMs, zone)
        // Each start is snapped back to Monday midnight in zone after stepping back whole 7-day
        // spans from mid-week, so a daylight-saving hour cannot carry a step across a Monday.
        val starts = (count - 1 downTo 0).map { back ->
            weekStartMs(thisWeek - back * WEEK_MS + WEEK_MS / 2, zone)
        }
        return starts.mapIndexed { i, start ->
            val end = starts.getOrNull(i + 1) ?: Long.MAX_VALUE
            // Buckets are half-open, so a ride starting exactly at a boundary counts in the later
            // week.
            val inWeek = trips.filter { it.startedAtEpochMs >= start && it.startedAtEpochMs < end }
            Week(start, inWeek.sumOf { it.distanceMetres }, inWeek.size)
        }
    }

    /** One bucket per calendar month, oldest first, ending with the month containing [nowMs]. */
    fun monthlyBuckets(
        trips: List<TripStats>,
        nowMs: Long,
        zone: ZoneId,
        count: Int = 6,
    ): List<Month> {
        if (count <= 0) return emptyList()
        val thisMonth = monthStartMs(nowMs, zone)
        val starts = (count - 1 downTo 0).map { back ->
            shiftMonths(thisMonth, -back.toLong(), zone)
        }
        return starts.mapIndexed { i, start ->
            val end = starts.getOrNull(i + 1) ?: Long.MAX_VALUE
            val inMonth = trips.filter { it.startedAtEpochMs >= start && it.startedAtEpochMs < end }
            Month(
                startEpochMs = start,
                label = monthLabel(start, zone),
                totals = Totals.of(inMonth),
            )
        }
    }

    /**
     * The English locale fixes month names whatever the device language is.
     */
    fun monthLabel(atMs: Long, zone: ZoneId): String =
        DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)
            .format(Instant.ofEpochMilli(atMs).atZone(zone))

    /** Start of the month that lies [months] whole months from the month containing [atMs]. */
    fun shiftMonths(atMs: Long, months: Long, zone: ZoneId): Long {
        val date = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
        // The date moves to day 1 before adding months, so no month length can clamp the day, as
        // it would for the 31st plus one month.
        return date.withDayOfMonth(1).plusMonths(months)
            .atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /** Personal bests. Zero and null when there are no rides. */
    private fun records(trips: List<TripStats>): Records {
        val longest = trips.maxByOrNull { it.distanceMetres }
        val fastest = trips.maxByOrNull { it.maxSpeedKmh }
        val mostStops = trips.maxOfOrNull { it.stopCount } ?: 0

        return Records(
            longestRideMetres = longest?.distanceMetres ?: 0.0,
            longestRideId = longest?.id,
            fastestRideMaxKmh = fastest?.maxSpeedKmh ?: 0.0,
            fastestRideId = fastest?.id,
            mostStops = mostStops,
        )
    }

    // ----- Calendar arithmetic, all of it in the given zone -----

    fun monthStartMs(atMs: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
            .withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli()

    fun weekStartMs(atMs: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
            .with(TemporalAdjusters.previousOrSame(WEEK_START))
            .atStartOfDay(zone).toInstant().toEpochMilli()

    fun localDate(atMs: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()

    /**
     * This is 604,800,000 ms.
     */
    private const val WEEK_MS: Long = 7L * 24 * 60 * 60 * 1000

    // ----- The document -----

    /**
     * The ride report: every ride of the current month, a table of the last
     * [monthCount] months, and notes drawn from [summary].
     */
    fun buildReport(
        trips: List<TripStats>,
        summary: Summary,
        nowMs: Long,
        zone: ZoneId,
        monthCount: Int = 6,
    ): Report {
        val ridden = trips.filter { it.startedAtEpochMs >= monthStartMs(nowMs, zone) }
            .sortedBy { it.startedAtEpochMs }

        // No locale is given, so day names follow the device default, unlike monthLabel.
        val stamp = DateTimeFormatter.ofPattern("EEE d, HH:mm")

        val rideRows = ridden.map { trip ->
            ReportRow(
                cells = listOf(
                    ReportCell(stamp.format(Instant.ofEpochMilli(trip.startedAtEpochMs).atZone(zone))),
                    ReportCell("%.2f km".format(trip.distanceMetres / 1000.0)),
                    ReportCell(duration(trip.movingSeconds + trip.stoppedSeconds)),
                    ReportCell("%.0f km/h".format(trip.avgSpeedKmh)),
                    ReportCell(trip.stopCount.toString()),
                ),
            )
        }

        val months = monthlyBuckets(trips, nowMs, zone, monthCount)
        val monthRows = months.map { m ->
            ReportRow(
                cells = listOf(
                    ReportCell(m.label),
                    ReportCell("%.1f km".format(m.totals.distanceMetres / 1000.0)),
                    ReportCell(m.totals.rides.toString()),
                    ReportCell(duration(m.totals.totalSeconds)),
                    ReportCell(m.totals.stopCount.toString()),
                ),
            )
        }

        // With 6 months of which 4 have rides, 2 are idle.
        val idle = months.size - months.count { it.totals.rides > 0 }

        val sections = listOf(
            ReportSection(
                title = "${monthLabel(monthStartMs(nowMs, zone), zone)} — every ride",
                columns = listOf("When", "Distance", "Duration", "Average", "Stops"),
                rows = rideRows,
                emptyNote = "No rides recorded this month.",
            ),
            ReportSection(
                title = "The last $monthCount months",
                columns = listOf("Month", "Distance", "Rides", "Time", "Stops"),
                rows = monthRows,
            ),
        )

        val notes = buildList {
            add("All time: ${"%.1f".format(summary.all.distanceMetres / 1000.0)} km over " +
                "${summary.all.rides} ride(s).")
            if (idle > 0) {
                add("$idle of these months have no rides in them yet, so their figures are " +
                    "genuinely zero rather than missing.")
            }
            // This note is left out when there is no cost per km.
            summary.costPerKm?.let {
                add("Running cost: about %.2f per km, from the fuel log.".format(it))
            }
            add("Recorded on the phone. Nothing in this report has left the device.")
        }

        return Report(
            title = "QikStart ride report",
            subtitle = "Generated ${
                DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm")
                    .format(Instant.ofEpochMilli(nowMs).atZone(zone))
            }",
            generatedAtEpochMs = nowMs,
            sections = sections,
            footnotes = notes,
        )
    }

    /** "2h 13m" — whole minutes only. */
    fun duration(seconds: Long): String {
        // Seconds beyond the last whole minute are dropped, so 7985 s gives 2 h and 785 s, shown
        // as "2h 13m".
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        return if (hours > 0) "${hours}h %02dm".format(minutes) else "${minutes}m"
    }
}
