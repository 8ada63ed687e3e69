package gr.ixbera.qikstart.domain.service

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * The service-book engine: turns a machine's [OdometerReading]s and [ServiceRecord]s into a
 * [ServiceStatus] for every [ServiceItem]. Every call takes an explicit [nowMs], and the time
 * zone defaults to the system zone.
 *
 * The next **distance** due-mark is `baseline reading + interval`, and the current distance is
 * the machine's newest odometer reading, so "km remaining" is just their difference. Usage is
 * not extrapolated.
 */
object ServiceBook {

    /**
     * What fraction of an interval's horizon counts as "due soon". A distance interval with
     * 10% or less left — or a date interval with 10% or fewer days left — is [ServiceState.DUE].
     * 10% of 3 000 km is 300 km; 10% of a 365-day year is ~5 weeks.
     */
    const val DUE_SOON_FRACTION = 0.10

    /** The standard service item names. */
    val STANDARD_ITEM_NAMES = listOf(
        "Engine oil",
        "Oil filter",
        "Air filter",
        "Spark plugs",
        "Chain",
        "Brake pads",
        "Front tyre",
        "Rear tyre",
        "Brake fluid",
        "Coolant",
        "Valve clearance",
        "Battery",
    )

    /**
     * The machine's current odometer: the newest standalone reading (highest [OdometerReading.atEpochMs]).
     * Null when there are no readings yet. For milestones baked into the service history too, use
     * [currentOdometerKm] **with visits**.
     */
    fun currentOdometerKm(readings: List<OdometerReading>): Double? =
        readings.maxByOrNull { it.atEpochMs }?.readingKm

    /**
     * The machine's current odometer with service-entry mileage counted as readings too — the
     * newest of the standalone [readings] and the milestones baked into [visits] (see
     * [ServiceLog.newestOdometerKm]).
     */
    fun currentOdometerKm(readings: List<OdometerReading>, visits: List<ServiceVisit>): Double? =
        ServiceLog.newestOdometerKm(readings, visits)

    /** The newest odometer reading itself (km and when). */
    fun latestReading(readings: List<OdometerReading>): OdometerReading? =
        readings.maxByOrNull { it.atEpochMs }

    /**
     * Every item's [ServiceStatus], in the order given. [currentOdometerKm] is the newest reading
     * (or null if there are none yet); [nowMs] is "now" in epoch millis.
     */
    fun summarise(
        items: List<ServiceItem>,
        records: List<ServiceRecord>,
        currentOdometerKm: Double?,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<ServiceStatus> = items.map { item ->
        statusOf(item, records, currentOdometerKm, nowMs, zone)
    }

    /** One item's status: find its newest record, derive any due-marks, classify the state. */
    fun statusOf(
        item: ServiceItem,
        records: List<ServiceRecord>,
        currentOdometerKm: Double?,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): ServiceStatus {
        // Only this item's records count; with no record, last is null and no due mark can follow.
        val last = records.filter { it.itemId == item.id }.maxByOrNull { it.atEpochMs }

        // No interval at all gives no due marks, so no state can be derived.
        if (item.intervalKm == null && item.intervalDays == null) {
            return ServiceStatus(
                item = item,
                state = ServiceState.NEEDS_INTERVAL,
                lastService = last,
                currentOdometerKm = currentOdometerKm,
                nextDueKm = null,
                nextDueAtMs = null,
                remainingKm = null,
                remainingDays = null,
            )
        }

        // Only the newest record is the baseline; if it carries no odometer, no distance mark
        // exists even when older records had one.
        val dueAtKm = if (item.intervalKm != null) last?.odometerKm?.plus(item.intervalKm) else null
        // Negative once the odometer passes the mark: due at 15 000 with 15 400 current gives
        // -400.
        val kmRemaining = if (dueAtKm != null && currentOdometerKm != null) dueAtKm - currentOdometerKm else null

        val dueAtEpochMs = item.intervalDays?.let { days ->
            last?.let {
                // Days are added to the local date-time in the zone, so a DST change between
                // service and due date keeps the wall-clock time rather than shifting it by an
                // hour.
                Instant.ofEpochMilli(it.atEpochMs).atZone(zone).plusDays(days.toLong()).toInstant().toEpochMilli()
            }
        }
        // Counts local calendar days, not 24-hour blocks, so a due mark later today gives 0, not a
        // fraction.
        val daysRemaining = dueAtEpochMs?.let { daysBetween(nowMs, it, zone) }

        // Un-baselined for every interval the item has: no due mark can be derived.
        if (kmRemaining == null && daysRemaining == null) {
            // Also reached when a distance mark exists but no odometer reading does yet.
            return ServiceStatus(
                item = item,
                state = ServiceState.NO_BASELINE,
                lastService = last,
                currentOdometerKm = currentOdometerKm,
                nextDueKm = dueAtKm,
                nextDueAtMs = dueAtEpochMs,
                remainingKm = null,
                remainingDays = null,
            )
        }

        // Overdue is tested first, so one overdue dimension outranks the other being due or
        // upcoming. Exactly 0 km or 0 days left is not overdue yet.
        val overdue = (kmRemaining != null && kmRemaining < 0.0) ||
            (daysRemaining != null && daysRemaining < 0)
        // Inclusive threshold: a 3 000 km interval is due at 300 km left. For 365 days the
        // threshold is 36.5, so 36 days left is due and 37 is not.
        val kmDue = item.intervalKm != null && kmRemaining != null &&
            kmRemaining <= item.intervalKm * DUE_SOON_FRACTION
        val dateDue = item.intervalDays != null && daysRemaining != null &&
            daysRemaining <= item.intervalDays * DUE_SOON_FRACTION

        val state = when {
            overdue -> ServiceState.OVERDUE
            kmDue || dateDue -> ServiceState.DUE
            else -> ServiceState.UPCOMING
        }

        return ServiceStatus(
            item = item,
            state = state,
            lastService = last,
            currentOdometerKm = currentOdometerKm,
            nextDueKm = dueAtKm,
            nextDueAtMs = dueAtEpochMs,
            remainingKm = kmRemaining,
            remainingDays = daysRemaining,
        )
    }

    /**
     * The odometer suggestion for a new log entry: the distance recorded since the last
     * **standalone reading**, and what the odometer would read now. Null until that reading
     * exists and some distance has been recorded since; the caller supplies the total in metres.
     */
    fun suggestOdometer(lastReadingKm: Double?, recordedSinceMetres: Double): OdometerSuggestion? {
        val base = lastReadingKm ?: return null
        // Zero or negative distance gives no suggestion, so it never repeats or undercuts the last
        // reading.
        if (recordedSinceMetres <= 0.0) return null
        return OdometerSuggestion(
            recordedSinceMetres,
            base + recordedSinceMetres / 1000.0,
        )
    }

    /** Whole calendar days from [fromMs] to [toMs] in [zone]: 0 same day, negative if [toMs] already passed. */
    private fun daysBetween(fromMs: Long, toMs: Long, zone: ZoneId): Long {
        val from = Instant.ofEpochMilli(fromMs).atZone(zone).toLocalDate()
        val to = Instant.ofEpochMilli(toMs).atZone(zone).toLocalDate()
        return ChronoUnit.DAYS.between(from, to)
    }
}
