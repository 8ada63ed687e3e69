/*
 * Checks how a group code typed by a rider is cleaned and judged, which group riders are shown and
 * in what order, and how the share link and publish cadence are derived.
 */
package gr.ixbera.qikstart.domain.share

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShareTest {

    @Test
    fun groupCodesNormaliseAndExplainWhatIsWrong() {
        // Surrounding spaces, the hyphen and the underscore are removed, and the letters are
        // upper-cased.
        val typed = GroupCode.normalise(" abcd-efg_h ")
        assertEquals("ABCDEFGH", typed)
        assertTrue(GroupCode.isComplete(typed))
        assertNull(GroupCode.problem(typed))
        // L is accepted when typed although codes are never made with it.
        assertTrue(GroupCode.isComplete("LLLL2345"))
        assertEquals("A code never contains 0, O, 1 or I \u2014 check it.", GroupCode.problem("ABCDEFG0"))
        // problem does not normalise its input, so lower-case letters are refused as typed.
        assertEquals("A code is only letters and digits.", GroupCode.problem("abcdefgh"))
        assertEquals("A code is eight characters.", GroupCode.problem("ABC"))
        // With requireComplete false a short code is not yet a problem, and an empty code is not
        // one either.
        assertNull(GroupCode.problem("ABC", requireComplete = false))
        assertNull(GroupCode.problem(""))
        assertFalse(GroupCode.isComplete("ABCDEFGHJ"))
    }

    @Test
    fun visibleRidersAreFreshValidDistinctSortedAndCapped() {
        val now = 1_000_000L
        val riders = listOf(
            GroupRider("b", "zed", 38.0, 23.0, now),
            GroupRider("a", "Anna", 38.0, 23.0, now - 120_000), // exactly at the cutoff: kept
            GroupRider("c", "anna", 38.0, 23.0, now - 120_001), // stale
            GroupRider("d", "Bob", 91.0, 23.0, now), // off the earth
            GroupRider("e", "Bob", 38.0, 23.0, now),
            GroupRider("e", "Bob again", 38.0, 23.0, now), // same rider: first wins
            GroupRider(" ", "Nobody", 38.0, 23.0, now),
            GroupRider("me", "Me", 38.0, 23.0, now),
        )
        // Self, the stale and off-earth riders, the blank id and the second "e" are dropped, and
        // the rest are ordered by name: Anna, Bob, zed. cap keeps the first two after that
        // ordering.
        assertEquals(listOf("a", "e", "b"), GroupRiders.visible(riders, now, selfId = "me").map { it.riderId })
        assertEquals(listOf("a", "e"), GroupRiders.visible(riders, now, selfId = "me", cap = 2).map { it.riderId })
        // A value in seconds is scaled to milliseconds, and one already in milliseconds is kept as
        // it is.
        assertEquals(1_700_000_000_000L, GroupRiders.atMillis(1_700_000_000L))
        assertEquals(1_700_000_000_000L, GroupRiders.atMillis(1_700_000_000_000L))
        // A NaN coordinate gives the largest double as the distance. 0.001° of longitude at 60°
        // latitude is about 111.3 km per degree × cos 60° × 0.001, roughly 55.66 m.
        assertEquals(Double.MAX_VALUE, GroupRiders.metresBetween(Double.NaN, 0.0, 0.0, 0.0), 0.0)
        assertEquals(55.66, GroupRiders.metresBetween(60.0, 0.0, 60.0, 0.001), 0.01)
    }

    @Test
    fun shareLinkAndCadence() {
        // The room id is 32 lower-case hex characters. The upper-case version, a 31-character id
        // and null all give no link.
        val room = "0123456789abcdef0123456789abcdef"
        assertEquals("${ShareLink.BASE}/r/$room", ShareLink.viewerUrl(room))
        assertNull(ShareLink.viewerUrl(room.uppercase()))
        assertNull(ShareLink.viewerUrl(room.drop(1)))
        assertNull(ShareLink.viewerUrl(null))
        assertEquals(PublishCadence.FAST, PublishCadence.fromSeconds(5))
        assertEquals(PublishCadence.NORMAL, PublishCadence.fromSeconds(10))
        assertEquals(15_000L, PublishCadence.fromSeconds(null).intervalMs)
    }
}
