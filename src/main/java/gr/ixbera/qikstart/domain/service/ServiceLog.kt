package gr.ixbera.qikstart.domain.service

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The pure half of the service book: building the job rows for a visit, reading
 * a history back, the checklist, and the two questions the form asks: *is this
 * savable?*, and *what odometer fills in?*. `now` and the timezone are parameters,
 * so none of it needs a clock or a device.
 */
object ServiceLog {

    /**
     * What stops the draft from being saved — empty when the visit can be written.
     */
    fun problems(
        draft: VisitDraft,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<ServiceLogProblem> = buildList {
        if (draft.jobCount == 0) add(ServiceLogProblem.NO_JOBS)
        // Not `<= 0.0` alone: `NaN` fails every comparison, and an infinite
        // reading is as impossible as a negative one.
        if (draft.odometerKm.isInfinite() || draft.odometerKm.isNaN() || draft.odometerKm <= 0.0) {
            add(ServiceLogProblem.NO_ODOMETER)
        }
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val logged = Instant.ofEpochMilli(draft.atEpochMs).atZone(zone).toLocalDate()
        // Dates are compared by calendar day in zone, so a visit logged later today still passes;
        // only a later date counts as future.
        if (logged.isAfter(today)) add(ServiceLogProblem.FUTURE_DATE)
    }

    // ── recording a visit ─────────────────────────────────────────────────────

    /**
     * The job rows a visit writes: one per ticked item, then one per non-blank
     * one-off name, all sharing the visit's date and its single odometer reading.
     */
    fun jobsFor(draft: VisitDraft): List<ServiceRecord> {
        val atEpochMs = draft.atEpochMs
        val odometerKm = draft.odometerKm

        val timed = draft.itemIds.map { itemId ->
            ServiceRecord(id = 0L, itemId = itemId, atEpochMs = atEpochMs, odometerKm = odometerKm)
        }
        // A whitespace-only name writes no row, and the stored note is the trimmed name.
        val oneOff = draft.oneOffJobNames
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { name ->
                ServiceRecord(id = 0L, itemId = null, atEpochMs = atEpochMs, odometerKm = odometerKm, note = name)
            }

        return timed + oneOff
    }

    /**
     * The garages the autocomplete offers: the names this bike's visits carry,
     * newest visit first, passed through [distinctGarages].
     */
    fun garagesOf(visits: List<ServiceVisit>, limit: Int = 5): List<String> =
        distinctGarages(visits.sortedByDescending { it.atEpochMs }.mapNotNull { it.garage }, limit)

    /**
     * Trimmed, blank names dropped, distinct ignoring case, capped at [limit] —
     * input newest-first.
     */
    fun distinctGarages(namesNewestFirst: List<String>, limit: Int = 5): List<String> {
        val seen = mutableSetOf<String>()
        return namesNewestFirst
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filter { seen.add(it.lowercase(Locale.ROOT)) } // the first, newest spelling is kept
            .take(limit)
    }

    // ── the bike's current odometer ──────────────────────────────────────────

    /**
     * The most recent odometer figure known for a bike: the newest logged reading
     * or the newest visit's reading, whichever is later; on a tie the visit wins.
     * Null when there is neither.
     */
    fun newestOdometerKm(readings: List<OdometerReading>, visits: List<ServiceVisit>): Double? {
        val logged = readings.maxByOrNull { it.atEpochMs }
        val visited = visits.maxByOrNull { it.atEpochMs }
        return when {
            logged == null -> visited?.odometerKm
            visited == null -> logged.readingKm
            // The `>=` gives the tie to the visit, since a visit and a logged reading at the same
            // instant share one figure.
            visited.atEpochMs >= logged.atEpochMs -> visited.odometerKm
            else -> logged.readingKm
        }
    }

    // ── reading a history back ────────────────────────────────────────────────

    /**
     * Groups a bike's service rows into visits, newest first (ties by id), and
     * lists the rows that belong to no visit separately.
     *
     * A visit with no rows gets an entry with no jobs.
     */
    fun history(
        records: List<ServiceRecord>,
        visits: List<ServiceVisit>,
        items: List<ServiceItem>,
    ): ServiceHistory {
        // If two items share an id, the later one's name wins.
        val nameOf = items.associate { it.id to it.name }

        // The filter makes the `!!` unable to throw. A row whose sessionId matches no visit
        // appears neither under a visit nor in legacy.
        val jobsByVisit = records
            .filter { it.sessionId != null }
            .groupBy { it.sessionId!! }

        val visitEntries = visits
            .sortedWith(compareByDescending<ServiceVisit> { it.atEpochMs }.thenByDescending { it.id })
            .map { visit ->
                val jobs = jobsByVisit[visit.id].orEmpty().map { job ->
                    VisitJob(
                        recordId = job.id,
                        // Without a known item, the note is the job's name.
                        name = job.itemId?.let(nameOf::get)
                            ?: job.note?.takeUnless(String::isBlank)
                            ?: "One-off job",
                        isOneOff = job.itemId == null,
                    )
                }
                VisitEntry(visit = visit, jobs = jobs)
            }

        // Jobs with no visit, newest first.
        val legacy = records
            .filter { it.sessionId == null }
            .sortedWith(compareByDescending<ServiceRecord> { it.atEpochMs }.thenByDescending { it.id })

        return ServiceHistory(visits = visitEntries, looseJobs = legacy)
    }

    /**
     * The service checklist — every item once, with the odometer and date of its
     * own newest record.
     */
    fun checklist(
        items: List<ServiceItem>,
        records: List<ServiceRecord>,
    ): List<ChecklistRow> = items.map { item ->
        val newest = records
            .filter { it.itemId == item.id }
            .maxByOrNull { it.atEpochMs }

        // An item never serviced still gets a row, with null odometer and date.
        ChecklistRow(
            item = item,
            lastDoneKm = newest?.odometerKm,
            lastDoneAtMs = newest?.atEpochMs,
        )
    }

    /** Whole days from [nowMs] to [atMs], by calendar date in [zone]. */
    fun daysFrom(
        nowMs: Long,
        atMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long {
        val now = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val then = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
        // Negative when atMs is the earlier date: now on the 10th and at on the 7th gives -3.
        // 23:59 to 00:01 the next day counts as 1.
        return ChronoUnit.DAYS.between(now, then)
    }

    /** The heading for jobs that belong to no visit. */
    const val LEGACY_HEADING = "Earlier jobs (no visit recorded)"
}
