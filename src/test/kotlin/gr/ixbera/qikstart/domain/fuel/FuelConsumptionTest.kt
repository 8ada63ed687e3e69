/*
 * Tests FuelConsumption.summarise. Fills are ordered by odometer, and each stretch between two
 * full tanks becomes a segment whose litres are the partial top-ups plus the closing full fill.
 * Averages are weighted by distance. Fills before the first full tank, and those after the last
 * one, are reported apart from the segments.
 */
package gr.ixbera.qikstart.domain.fuel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FuelConsumptionTest {

    /**
     * Each litre costs 2.0 and the timestamp defaults to the odometer reading.
     */
    private fun fill(odometerKm: Double, litres: Double, full: Boolean, at: Long = odometerKm.toLong()) =
        FuelFill(0, at, odometerKm, litres, 2.0, litres * 2.0, full)

    @Test
    fun consumptionIsMeasuredBetweenFullTanksIncludingPartialTopUps() {
        val summary = FuelConsumption.summarise(
            listOf(
                // Logged out of order: the odometer decides.
                fill(10_600.0, 10.0, full = true),
                fill(10_000.0, 12.0, full = true),
                fill(10_200.0, 10.0, full = false),
                fill(10_500.0, 25.0, full = true),
                fill(10_550.0, 0.0, full = false), // no litres: ignored
            ),
        )
        // Sorted, the segments run 10,000 to 10,500 km, using 10 + 25 = 35 L over 500 km, which
        // gives 7.0. The second runs 10,500 to 10,600 km, using 10 L over 100 km, which gives
        // 10.0. Cost per km is 45 L × 2.0 / 600 km = 0.15.
        val (first, second) = summary.segments
        assertEquals(500.0, first.distanceKm, 1e-9)
        assertEquals(35.0, first.litres, 1e-9)
        assertEquals(7.0, first.lPer100Km, 1e-9)
        assertEquals(1, first.partialFillsInside)
        assertEquals(10.0, second.lPer100Km, 1e-9)
        assertEquals(second, summary.latest)
        // Weighted by distance: 45 L over 600 km, not the mean of 7 and 10.
        assertEquals(7.5, summary.averageLPer100Km!!, 1e-9)
        assertEquals(0.15, summary.averageCostPerKm!!, 1e-9)
        assertNull(summary.pending)
        assertFalse(summary.needsFirstFullTank)
    }

    @Test
    fun fillsOutsideAClosedWindowAreReportedApart() {
        // The two full fills at 10,000 make no segment. The pending stretch from there to 10,450
        // holds 8 + 6 = 14 L over 450 km.
        val summary = FuelConsumption.summarise(
            listOf(
                fill(9_800.0, 4.0, full = false),
                fill(10_000.0, 12.0, full = true),
                fill(10_000.0, 3.0, full = true), // same odometer: no segment
                fill(10_300.0, 8.0, full = false),
                fill(10_450.0, 6.0, full = false),
            ),
        )
        assertTrue(summary.segments.isEmpty())
        assertNull(summary.averageLPer100Km)
        assertEquals(4.0, summary.litresBeforeFirstFullTank, 1e-9)
        val pending = summary.pending!!
        assertEquals(14.0, pending.litres, 1e-9)
        assertEquals(450.0, pending.distanceKm, 1e-9)
        assertEquals(2, pending.partialFills)
        // A lone partial fill asks for a first full tank; an empty log does not.
        assertTrue(FuelConsumption.summarise(listOf(fill(9_800.0, 4.0, full = false))).needsFirstFullTank)
        assertFalse(FuelConsumption.summarise(emptyList()).needsFirstFullTank)
    }
}
