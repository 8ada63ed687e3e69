/*
 * Checks how silences in a GPS track become gaps, and how gap durations are worded for a label, a
 * summary and the caveat on a ride's average.
 */
package gr.ixbera.qikstart.domain.tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackGapsTest {

    @Test
    fun gapsAreSilencesLongerThanThirtySeconds() {
        val points = listOf(
            TrackPoint(1_000, 38.0, 23.0),
            TrackPoint(0, 0.0, 0.0), // no time: skipped
            TrackPoint(31_000, 38.0, 23.0), // exactly 30 s: not a gap
            TrackPoint(165_000, 38.01, 23.0),
            TrackPoint(166_000, 38.01, 23.0),
            TrackPoint(228_000, 38.02, 23.0),
        )
        val gaps = TrackGaps.of(points)
        // 31,000 to 165,000 ms is 134 s and 166,000 to 228,000 ms is 62 s, and both exceed 30 s.
        assertEquals(listOf(31_000L to 165_000L, 166_000L to 228_000L), gaps.map { it.startedAtMs to it.endedAtMs })
        // The first gap spans 0.01° of latitude, about 1,112 m in a straight line.
        assertEquals(1_112.0, gaps[0].straightLineMetres, 1.0)
        assertEquals("No GPS 2m 14s", TrackGaps.label(gaps[0]))
        assertEquals("2 gaps · 2m 14s and 1m 2s", TrackGaps.summary(gaps))
        assertNull(TrackGaps.summary(emptyList()))
        assertNull(TrackGaps.averageCaveat(emptyList()))
    }

    @Test
    fun durationsReadShortAndSumBeforeTruncating() {
        // A zero seconds part is left out (120 s reads 2m), and hours drop the seconds, so 3,720 s
        // reads 1h 2m.
        assertEquals(listOf("59s", "2m", "2m 14s", "1h 2m"), listOf(59L, 120L, 134L, 3_720L).map(TrackGaps::formatDuration))
        val short = TrackGap(0, 1_500, 0.0, 0.0, 0.0, 0.0, 0.0)
        // Each 1.5 s gap is truncated to 1s when worded on its own.
        assertEquals("1s, 1s and 1s", TrackGaps.durationsPhrase(listOf(short, short, short)))
        // Two 1.5 s gaps are 3 s in total, not 1 s + 1 s.
        assertTrue(TrackGaps.averageCaveat(listOf(short, short))!!.startsWith("The average counts 3s of this ride"))
    }
}
