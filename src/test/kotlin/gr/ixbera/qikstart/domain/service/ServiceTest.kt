/*
 * Checks the pure service-book logic. That covers each item's due state from its newest record,
 * the odometer taken from readings and visits, and the checks run on a visit before it is logged.
 * It also covers how a visit splits into one record per job and the history and checklist read
 * back from records. Every status call uses the fixed instant now and the UTC zone, so day counts
 * and the future-date check do not depend on the machine's clock or zone.
 */
package gr.ixbera.qikstart.domain.service

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Instant
import java.time.ZoneId

class ServiceTest {

    private val utc = ZoneId.of("UTC")
    private fun at(iso: String) = Instant.parse(iso).toEpochMilli()
    private val now = at("2024-06-15T12:00:00Z")
    /**
     * Oil is due every 3,000 km or every 365 days, and whichever leg is worse sets its state.
     */
    private val oil = ServiceItem(1, "Engine oil", intervalKm = 3_000, intervalDays = 365)

    private fun state(item: ServiceItem, odometer: Double?, records: List<ServiceRecord>) =
        ServiceBook.statusOf(item, records, odometer, now, utc).state

    @Test
    fun statusComesFromTheNewestRecordAndTheWorseOfTheTwoLegs() {
        val done = listOf(
            ServiceRecord(1, itemId = 1, atEpochMs = at("2023-01-01T10:00:00Z"), odometerKm = 5_000.0),
            ServiceRecord(2, itemId = 1, atEpochMs = at("2024-06-01T10:00:00Z"), odometerKm = 10_000.0),
        )
        // The newer record is the baseline: 10,000 + 3,000 gives 13,000 km due, leaving 2,000 km
        // at 11,000. That record is 14 days before now, so 365 - 14 = 351 days remain.
        val status = ServiceBook.statusOf(oil, done, 11_000.0, now, utc)
        assertEquals(ServiceState.UPCOMING, status.state)
        assertEquals(13_000.0, status.nextDueKm!!, 0.0)
        assertEquals(2_000.0, status.remainingKm!!, 0.0)
        assertEquals(351L, status.remainingDays)
        // 10% of the interval or less left is due; exactly 0 km left is due, not yet overdue.
        assertEquals(ServiceState.UPCOMING, state(oil, 12_699.0, done))
        assertEquals(ServiceState.DUE, state(oil, 12_700.0, done))
        assertEquals(ServiceState.DUE, state(oil, 13_000.0, done))
        // 13,400 km is 400 past the 13,000 due point.
        val over = ServiceBook.statusOf(oil, done, 13_400.0, now, utc)
        assertEquals(ServiceState.OVERDUE, over.state)
        assertEquals(400.0, over.overdueByKm!!, 0.0)
        // The date leg alone can make it overdue.
        val longAgo = listOf(ServiceRecord(3, itemId = 1, atEpochMs = at("2023-06-01T10:00:00Z"), odometerKm = 10_000.0))
        assertEquals(ServiceState.OVERDUE, state(oil, 10_100.0, longAgo))
        // Battery has no interval. With no records at all, oil has no starting point for either
        // leg.
        assertEquals(ServiceState.NEEDS_INTERVAL, state(ServiceItem(2, "Battery"), 10_000.0, done))
        assertEquals(ServiceState.NO_BASELINE, state(oil, 10_000.0, emptyList()))
        // A km-only item with no odometer reading yet has no baseline either.
        assertEquals(ServiceState.NO_BASELINE, state(oil.copy(intervalDays = null), null, done))
    }

    @Test
    fun odometerComesFromReadingsAndVisitsAndSuggestsFromRecordedDistance() {
        val readings = listOf(OdometerReading(1, 1_000, 10_000.0), OdometerReading(2, 3_000, 10_500.0))
        assertEquals(10_500.0, ServiceBook.currentOdometerKm(readings)!!, 0.0)
        // A visit at the same time as the newest reading, carrying a higher figure, supplies the
        // current odometer.
        assertEquals(10_600.0, ServiceBook.currentOdometerKm(readings, listOf(ServiceVisit(1, 3_000, 10_600.0)))!!, 0.0)
        assertEquals(10_500.0, ServiceLog.newestOdometerKm(readings, listOf(ServiceVisit(1, 2_000, 10_400.0)))!!, 0.0)
        // The recorded 12,500 m are added as 12.5 km to the 10,000 km reading. With no base
        // reading or no distance there is no suggestion.
        assertEquals(10_012.5, ServiceBook.suggestOdometer(10_000.0, 12_500.0)!!.suggestedReadingKm, 1e-9)
        assertNull(ServiceBook.suggestOdometer(null, 12_500.0))
        assertNull(ServiceBook.suggestOdometer(10_000.0, 0.0))
    }

    @Test
    fun aVisitNeedsAJobAnOdometerAndAPastDate() {
        // 20:00 UTC is later than now but still on the same UTC day, so it does not count as a
        // future date.
        val ok = VisitDraft(1, at("2024-06-15T20:00:00Z"), 12_000.0, itemIds = listOf(1))
        assertEquals(emptyList<ServiceLogProblem>(), ServiceLog.problems(ok, now, utc))
        // 00:30 UTC on the next day is a future date, NaN counts as no odometer and a blank
        // one-off name counts as no job. The problems come back in the order listed.
        val bad = ok.copy(atEpochMs = at("2024-06-16T00:30:00Z"), odometerKm = Double.NaN, itemIds = emptyList(), oneOffJobNames = listOf("  "))
        assertEquals(
            listOf(ServiceLogProblem.NO_JOBS, ServiceLogProblem.NO_ODOMETER, ServiceLogProblem.FUTURE_DATE),
            ServiceLog.problems(bad, now, utc),
        )
    }

    @Test
    fun aVisitWritesOneRowPerJobAndReadsBackAsHistoryAndChecklist() {
        val draft = VisitDraft(1, 5_000, 12_000.0, itemIds = listOf(1, 2), oneOffJobNames = listOf(" Mirror ", " "))
        val jobs = ServiceLog.jobsFor(draft)
        // Item jobs come first, then one-off jobs with a null item id and the trimmed name as
        // their note. The blank name makes no row, and every row takes the visit's odometer.
        assertEquals(listOf(1L, 2L, null), jobs.map { it.itemId })
        assertEquals("Mirror", jobs[2].note)
        assertEquals(setOf(12_000.0), jobs.map { it.odometerKm }.toSet())

        val items = listOf(oil, ServiceItem(2, "Chain"))
        val records = listOf(
            ServiceRecord(10, itemId = 1, atEpochMs = 5_000, odometerKm = 12_000.0, sessionId = 7),
            ServiceRecord(11, itemId = null, atEpochMs = 5_000, note = "Mirror", sessionId = 7),
            ServiceRecord(12, itemId = null, atEpochMs = 4_000, sessionId = 8),
            ServiceRecord(13, itemId = 1, atEpochMs = 1_000, odometerKm = 9_000.0),
            ServiceRecord(14, itemId = 2, atEpochMs = 2_000, odometerKm = 9_500.0),
        )
        val visits = listOf(ServiceVisit(8, 4_000, 11_000.0), ServiceVisit(7, 5_000, 12_000.0), ServiceVisit(9, 500, 8_000.0))
        // Records are joined to visits by sessionId; records without one become loose jobs.
        val history = ServiceLog.history(records, visits, items)
        // Visits come back newest first by time, whatever order they are passed in.
        assertEquals(listOf(7L, 8L, 9L), history.visits.map { it.visit.id })
        // An item job takes the item's name and a one-off takes its note. A one-off with no note
        // gets the generic name, and visit 9 has no records, so its job count is 0.
        assertEquals(listOf("Engine oil", "Mirror"), history.visits[0].jobs.map { it.name })
        assertEquals("One-off job", history.visits[1].jobs.single().name)
        assertEquals(0, history.visits[2].jobCount)
        // Loose jobs are also newest first, so the job at 2,000 comes before the one at 1,000.
        assertEquals(listOf(14L, 13L), history.looseJobs.map { it.id })

        val checklist = ServiceLog.checklist(items + ServiceItem(3, "Coolant"), records)
        // Each item shows the odometer of its newest record: oil takes 12,000 from the visit
        // rather than 9,000. Coolant has no record, so its value is null.
        assertEquals(listOf(12_000.0, 9_500.0, null), checklist.map { it.lastDoneKm })
        // Names are trimmed, blank ones are dropped and duplicates are matched ignoring case,
        // keeping the first spelling.
        assertEquals(listOf("Moto Bros", "Garage X"), ServiceLog.distinctGarages(listOf(" Moto Bros", "moto bros", "", "Garage X")))
    }
}
