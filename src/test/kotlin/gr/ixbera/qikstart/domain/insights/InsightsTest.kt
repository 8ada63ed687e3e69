/*
 * Tests Insights: summarise splits rides into months, weeks and records in a given zone, ignoring
 * rides after nowMs. weeklyBuckets starts weeks at local Monday midnight. buildReport turns a
 * summary into titled sections and footnotes, and duration formats seconds.
 */
package gr.ixbera.qikstart.domain.insights

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.ZoneId

class InsightsTest {

    private val utc = ZoneId.of("UTC")
    private fun at(iso: String) = Instant.parse(iso).toEpochMilli()
    /**
     * Every trip has 1,800 s moving and 600 s stopped (40 minutes in all) and an average of 40
     * km/h.
     */
    private fun trip(id: Long, iso: String, km: Double, maxKmh: Double = 80.0, stops: Int = 0) =
        TripStats(id, at(iso), km * 1000, 1_800, 600, maxKmh, 40.0, stops)

    private val now = at("2024-03-15T12:00:00Z")
    private val trips = listOf(
        trip(1, "2024-01-20T09:00:00Z", 50.0, stops = 4),
        trip(2, "2024-02-29T23:30:00Z", 5.0),
        trip(3, "2024-03-01T00:00:00Z", 10.0, maxKmh = 130.0),
        trip(4, "2024-03-11T08:00:00Z", 20.0),
        trip(5, "2024-03-20T08:00:00Z", 500.0), // after now: left out
    )

    @Test
    fun summarySplitsMonthsAndWeeksAtTheirBoundariesInTheRidersZone() {
        // In UTC, March holds trips 3 and 4 (10 + 20 km = 30,000 m) and February only trip 2; trip
        // 5 is after now. The records are 50 km from trip 1 and 130 km/h from trip 3.
        val s = Insights.summarise(trips, nowMs = now, zone = utc)
        assertEquals(4, s.all.rides)
        assertEquals(listOf(2, 1), listOf(s.thisMonth.rides, s.lastMonth.rides))
        assertEquals(30_000.0, s.thisMonth.distanceMetres, 1e-9)
        assertEquals(6, s.weeks.size)
        // The last bucket is the week of Monday 11 March.
        assertEquals(at("2024-03-11T00:00:00Z"), s.weeks.last().startEpochMs)
        assertEquals(1, s.weeks.last().rides)
        assertEquals(Records(50_000.0, 1, 130.0, 3, 4), s.records)
        // In Athens the 23:30 UTC ride on 29 Feb is already in March.
        val athens = Insights.summarise(trips, nowMs = now, zone = ZoneId.of("Europe/Athens"))
        // Athens is UTC+2 in winter, so 23:30 UTC on 29 Feb is 01:30 on 1 March local time.
        assertEquals(listOf(3, 0), listOf(athens.thisMonth.rides, athens.lastMonth.rides))
        // The week of the spring-forward change (29 March 2026) has 167 hours; none is skipped.
        val afterDst = Insights.weeklyBuckets(emptyList(), at("2026-04-01T09:00:00Z"), ZoneId.of("Europe/Athens"), 2)
        // Monday midnight local time is 22:00 UTC at UTC+2 and 21:00 UTC at UTC+3, so buckets
        // follow calendar days rather than fixed 7 × 24 h steps.
        assertEquals(listOf(at("2026-03-22T22:00:00Z"), at("2026-03-29T21:00:00Z")), afterDst.map { it.startEpochMs })
        assertEquals(Records(), Insights.summarise(emptyList(), nowMs = now).records)
    }

    @Test
    fun fuelCostPerKmNeedsAnOdometerSpan() {
        // A cost of 60 over a 1,000 km odometer span is 0.06 per km, or 6.0 per 100 km. A zero
        // span yields null.
        val s = Insights.summarise(trips, FuelCost(60.0, 1_000.0, 5.0), now)
        assertEquals(6.0, s.costPer100Km!!, 1e-9)
        assertNull(Insights.summarise(trips, FuelCost(60.0, 0.0, null), now).costPerKm)
    }

    @Test
    fun monthReportListsThisMonthsRidesAndTheLastMonths() {
        val fuel = FuelCost(60.0, 1_000.0, 5.0)
        val ridden = trips.take(4)
        // With three months, the report covers January to March: one ride, one ride, then two.
        val report = Insights.buildReport(ridden, Insights.summarise(ridden, fuel, now, utc), now, utc, monthCount = 3)
        val (rides, months) = report.sections
        assertEquals("Mar 2024 — every ride", rides.title)
        assertEquals(listOf("10.00 km", "20.00 km"), rides.rows.map { it.cells[1].text })
        assertEquals("40m", rides.rows[0].cells[2].text)
        assertEquals(listOf("Jan 2024", "Feb 2024", "Mar 2024"), months.rows.map { it.cells[0].text })
        assertEquals(listOf("1", "1", "2"), months.rows.map { it.cells[2].text })
        assertTrue(report.footnotes.any { it.startsWith("Running cost: about 0.06 per km") })
        assertTrue(report.footnotes.none { it.contains("no rides in them") })
        // A month with no rides yet: its section is empty with a note, and idle months are explained.
        val april = at("2024-04-02T10:00:00Z")
        // From 2 April, six months run November to April, and only January to March have rides, so
        // three months are idle.
        val quiet = Insights.buildReport(ridden, Insights.summarise(ridden, nowMs = april), april, utc, monthCount = 6)
        assertTrue(quiet.sections[0].rows.isEmpty())
        assertEquals("No rides recorded this month.", quiet.sections[0].emptyNote)
        assertTrue(quiet.footnotes.any { it.startsWith("3 of these months have no rides") })
        // 7,985 s is 2 h 13 min 5 s, and leftover seconds are dropped. Hours are omitted when
        // zero, as 785 s shows.
        assertEquals("2h 13m", Insights.duration(7_985))
        assertEquals("13m", Insights.duration(785))
    }
}
