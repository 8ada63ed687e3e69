package gr.ixbera.qikstart.domain.export

import gr.ixbera.qikstart.domain.insights.TripStats
import gr.ixbera.qikstart.domain.recording.AxisStats
import java.time.Instant
import java.util.Locale

/**
 * CSV exporter. Plain [String] builders with no Android dependency.
 *
 * Conventions, applied uniformly:
 * - Numbers are written with a `.` decimal separator and no thousands grouping, independent
 *   of locale, so the file reads the same on every machine.
 * - Times are written as UTC ISO-8601 (`Instant.toString()`).
 * - Fields are quoted when they contain a comma, a double quote, a carriage return or a
 *   newline; embedded double quotes are doubled.
 * - Spreadsheet formula injection is defused: a field that starts with one of the characters
 *   spreadsheets treat as a formula (`=`, `+`, `-`, `@`, tab, carriage return) and isn't just
 *   a signed number gets a leading `'`, so it shows as text instead of executing. Plain
 *   negative numbers ("-12.5") are left untouched.
 *
 * Rows are sorted by time (and by trip first where rows belong to a trip) rather than
 * mirroring whatever order the caller loaded.
 */
object CsvExport {

    /** One row per trip. */
    fun trips(trips: List<TripStats>): String {
        val sb = StringBuilder()
        // The header column order must match the cell order passed to row below.
        sb.append(
            listOf(
                "trip_id",
                "started_utc",
                "ended_utc",
                "distance_km",
                "moving_seconds",
                "stopped_seconds",
                "total_seconds",
                "stop_count",
                "max_speed_kmh",
                "avg_speed_kmh",
            ).joinToString(","),
        ).append('\n')
        // sortedBy returns a new list and is stable, so trips with equal start times keep the
        // caller's order and the input list is left alone.
        trips.sortedBy { it.startedAtEpochMs }.forEach { t ->
            sb.append(
                row(
                    t.id.toString(),
                    iso(t.startedAtEpochMs),
                    iso(t.startedAtEpochMs + t.totalSeconds * 1_000L),
                    num(t.distanceMetres / 1000.0, 3),
                    t.movingSeconds.toString(),
                    t.stoppedSeconds.toString(),
                    t.totalSeconds.toString(),
                    t.stopCount.toString(),
                    num(t.maxSpeedKmh, 1),
                    num(t.avgSpeedKmh, 1),
                ),
            ).append('\n')
        }
        // An empty list still yields the header line, so the file always has its columns.
        return sb.toString()
    }

    /** One row per stop. The trip id ties it back to a [trips] row. */
    fun stops(stops: List<StopRow>): String {
        val sb = StringBuilder()
        sb.append(
            listOf("trip_id", "started_utc", "duration_seconds", "latitude", "longitude", "label").joinToString(","),
        ).append('\n')
        // Rows are grouped by trip, then ordered by start time. A null latitude or longitude is
        // written as an empty cell, not as zero.
        stops.sortedWith(compareBy({ it.tripId }, { it.startedAtEpochMs })).forEach { s ->
            sb.append(
                row(
                    s.tripId.toString(),
                    iso(s.startedAtEpochMs),
                    s.durationSeconds.toString(),
                    s.latitude?.let { num(it, 6) }.orEmpty(),
                    s.longitude?.let { num(it, 6) }.orEmpty(),
                    s.label.orEmpty(),
                ),
            ).append('\n')
        }
        return sb.toString()
    }

    /**
     * GPS route points. The stored speed is m/s; it is exported in km/h.
     */
    fun route(points: List<RouteRow>): String {
        val sb = StringBuilder()
        sb.append(listOf("trip_id", "at_utc", "latitude", "longitude", "speed_kmh").joinToString(",")).append('\n')
        points.sortedWith(compareBy({ it.tripId }, { it.atEpochMs })).forEach { p ->
            sb.append(
                row(
                    p.tripId.toString(),
                    iso(p.atEpochMs),
                    num(p.latitude, 6),
                    num(p.longitude, 6),
                    num(p.speedMps * 3.6, 1),
                ),
            ).append('\n')
        }
        return sb.toString()
    }

    /**
     * One row per motion record, with the sample counts followed by min/max/mean for each
     * accelerometer axis (ax, ay, az) and then each gyroscope axis (gx, gy, gz).
     */
    fun motion(rows: List<MotionRow>): String {
        val sb = StringBuilder()
        // The order of this list must match the axisStats list built per row below. Otherwise the
        // min/max/mean values land under the wrong axis headers.
        val axes = listOf("ax", "ay", "az", "gx", "gy", "gz")
        val header = listOf("trip_id", "at_utc", "samples", "gyro_samples") +
            axes.flatMap { a -> listOf("${a}_min", "${a}_max", "${a}_mean") }
        sb.append(header.joinToString(",")).append('\n')
        rows.sortedWith(compareBy({ it.tripId }, { it.atEpochMs })).forEach { m ->
            val axisStats: List<AxisStats> = listOf(m.accelX, m.accelY, m.accelZ, m.gyroX, m.gyroY, m.gyroZ)
            val cells = mutableListOf(m.tripId.toString(), iso(m.atEpochMs), m.sampleCount.toString(), m.gyroSampleCount.toString())
            // Each axis adds three cells in min, max, mean order, matching the header suffixes.
            // Six axes give 18 cells after the four leading ones.
            axisStats.forEach { a ->
                cells.add(num(a.min.toDouble(), 3))
                cells.add(num(a.max.toDouble(), 3))
                cells.add(num(a.mean.toDouble(), 3))
            }
            // The list is spread into the vararg, so every cell goes through escape like in the
            // other exports.
            sb.append(row(*cells.toTypedArray())).append('\n')
        }
        return sb.toString()
    }

    /**
     * The fuel-purchase logbook. Price-per-litre keeps three decimals.
     * [FuelRow.isFullTank] is a yes/no rather than 0/1 so the column reads as itself.
     */
    fun fuel(fills: List<FuelRow>): String {
        val sb = StringBuilder()
        sb.append(
            listOf(
                "filled_utc",
                "odometer_km",
                "litres",
                "price_per_litre",
                "total_cost",
                "full_tank",
                "station",
                "note",
            ).joinToString(","),
        ).append('\n')
        // Fill-ups belong to no trip, so time is the only sort key.
        fills.sortedBy { it.filledAtEpochMs }.forEach { f ->
            sb.append(
                row(
                    iso(f.filledAtEpochMs),
                    num(f.odometerKm, 1),
                    num(f.litres, 3),
                    num(f.pricePerLitre, 3),
                    num(f.totalCost, 2),
                    if (f.isFullTank) "yes" else "no",
                    f.station.orEmpty(),
                    f.note.orEmpty(),
                ),
            ).append('\n')
        }
        return sb.toString()
    }

    /**
     * Service history. One row per dated visit; the `cost` column is left blank when the
     * visit has no cost.
     */
    fun serviceHistory(visits: List<ServiceVisitRow>): String {
        val sb = StringBuilder()
        sb.append(listOf("at_utc", "odometer_km", "garage", "cost", "job_count", "note").joinToString(",")).append('\n')
        // A visit with a null cost gets an empty cell, while jobCount is always written.
        visits.sortedBy { it.atEpochMs }.forEach { v ->
            sb.append(
                row(
                    iso(v.atEpochMs),
                    num(v.odometerKm, 1),
                    v.garage.orEmpty(),
                    v.cost?.let { num(it, 2) }.orEmpty(),
                    v.jobCount.toString(),
                    v.note.orEmpty(),
                ),
            ).append('\n')
        }
        return sb.toString()
    }

    /**
     * Field escaping: quote only when the field contains `,`, `"`, CR, or LF, and double any
     * embedded quotes. A clean field is emitted bare. A dangerous leading character (see the
     * class doc) is defused first so the quoting below sees the defused value.
     */
    fun escape(value: String): String {
        // The prefix is added before the quoting check, so "=a,b" comes out as "'=a,b" wrapped in
        // double quotes, with the apostrophe inside the quotes.
        val safe = if (looksLikeFormula(value)) "'$value" else value
        val needsQuoting = safe.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        // A field with no comma, quote, CR or LF is written bare. A defused value may start with a
        // tab, which needs no quoting.
        if (!needsQuoting) return safe
        return '"' + safe.replace("\"", "\"\"") + '"'
    }

    /**
     * Whether [value] would be read as a spreadsheet formula. Values that parse as a number
     * are exempt so negative numbers stay intact; a lone minus sign or `-garbage` still counts
     * as a formula and gets defused.
     */
    private fun looksLikeFormula(value: String): Boolean {
        // An empty cell returns here so it stays empty instead of becoming a lone "'".
        if (value.isEmpty() || value[0] !in FORMULA_LEADERS) return false
        // A value that parses as a number is exempt, so "-12.5" stays as it is, while "-" or
        // "=1+2" fails to parse and becomes "'-" or "'=1+2".
        return value.toDoubleOrNull() == null
    }

    /** Joins the escaped cells of one line; a null cell is written empty. */
    private fun row(vararg cells: String?): String = cells.joinToString(",") { escape(it ?: "") }

    /** Fixed decimal places, `.` separator, no grouping, locale-independent. */
    fun num(value: Double, decimals: Int): String = String.format(Locale.ROOT, "%.${decimals}f", value)

    /** ISO-8601 UTC from an epoch-millis stamp. */
    fun iso(epochMs: Long): String = Instant.ofEpochMilli(epochMs).toString()

    /**
     * The minus sign is listed, so negative numbers reach the parse check in looksLikeFormula and
     * are exempted there.
     */
    private const val FORMULA_LEADERS = "=+-@\t\r"
}
