/*
 * Tests the indicator's timing, where ticks align to whole multiples of the beat and the note
 * alternates by tick parity. It also tests AudioConditions, which stays silent under any blocking
 * condition and reports the highest-ranked reason.
 */
package gr.ixbera.qikstart.domain.indicator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IndicatorTest {

    @Test
    fun ticksLandOnTheNextWholeBeatAndNotesAlternate() {
        // With a 1000 ms beat, 2300 waits 700 to reach 3000. A time exactly on a beat waits a full
        // beat, -300 rounds down to the beat at 0 and waits 300, and a beat of 0 falls back to
        // TICK_MS.
        assertEquals(700L, IndicatorCadence.delayToNextTick(2_300))
        assertEquals(1_000L, IndicatorCadence.delayToNextTick(3_000))
        assertEquals(300L, IndicatorCadence.delayToNextTick(-300))
        assertEquals(IndicatorCadence.TICK_MS, IndicatorCadence.delayToNextTick(2_300, tickMs = 0))
        assertEquals(listOf(0, 1, 0, 1), listOf(0L, 1L, 2L, -1L).map(IndicatorCadence::noteFor))
    }

    @Test
    fun anyAudioConditionSilencesTheIndicatorWithTheWeightiestReason() {
        // The ranking is: call, then total silence, then muted media stream. Music playing alone
        // silences the indicator, but none of these reasons is reported for it.
        assertFalse(AudioConditions().shouldStaySilent)
        assertNull(AudioConditions().reason)
        assertTrue(AudioConditions(musicStreamActive = true).shouldStaySilent)
        assertEquals("a call is in progress", AudioConditions(callInProgress = true, totalSilence = true).reason)
        assertEquals("the phone is in total silence", AudioConditions(totalSilence = true, musicStreamMuted = true).reason)
        assertEquals("the media stream is muted", AudioConditions(musicStreamMuted = true, musicStreamActive = true).reason)
    }
}
