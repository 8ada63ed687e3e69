package gr.ixbera.qikstart.domain.recording

import gr.ixbera.qikstart.domain.RecordingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

class RecordingRulesTest {

    private val config = AutoEndConfig(stationarySeconds = 60, distanceFromStartMetres = 500)

    /** ~1.1 km north of the start for each 0.01 degree. */
    private fun sample(atMs: Long, lat: Double, speed: Float) = RideSample(atMs, lat, 0.0, speed)

    @Test
    fun autoEndFiresAfterTheStationaryWindowFarFromStartAndBackDatesToLastMovement() {
        var state = AutoEndPolicy.start(sample(0, 0.0, 10f))
        state = (AutoEndPolicy.update(state, sample(1_000, 0.01, 10f), config) as AutoEndDecision.Continue).state
        // A speed exactly at the threshold is stationary: the window opens here.
        state = (AutoEndPolicy.update(state, sample(2_000, 0.01, 0.8f), config) as AutoEndDecision.Continue).state
        assertEquals(2_000L, state.stationarySinceMs)
        val early = AutoEndPolicy.update(state, sample(61_999, 0.01, 0f), config)
        assertTrue(early is AutoEndDecision.Continue)
        val ended = AutoEndPolicy.update((early as AutoEndDecision.Continue).state, sample(62_000, 0.01, 0f), config)
        ended as AutoEndDecision.Ended
        assertEquals(62_000L, ended.endedAtMs)
        assertEquals(1_000L, ended.backDatedEndMs)
        assertTrue(ended.state.ended)
        // Once ended, later samples change nothing.
        assertEquals(AutoEndDecision.Continue(ended.state), AutoEndPolicy.update(ended.state, sample(99_000, 0.02, 20f), config))
    }

    @Test
    fun autoEndWaitsNearTheStartAndMovementResetsTheWindow() {
        var state = AutoEndPolicy.start(sample(0, 0.0, 0f))
        // Parked next to where the ride began: never ends.
        state = (AutoEndPolicy.update(state, sample(1_000, 0.001, 0f), config) as AutoEndDecision.Continue).state
        assertTrue(AutoEndPolicy.update(state, sample(500_000, 0.001, 0f), config) is AutoEndDecision.Continue)
        // Far away: moving off in the middle of a window restarts it.
        state = (AutoEndPolicy.update(state, sample(540_000, 0.01, 5f), config) as AutoEndDecision.Continue).state
        assertNull(state.stationarySinceMs)
        state = (AutoEndPolicy.update(state, sample(541_000, 0.01, 0f), config) as AutoEndDecision.Continue).state
        state = (AutoEndPolicy.update(state, sample(571_000, 0.01, 0f), config) as AutoEndDecision.Continue).state
        state = (AutoEndPolicy.update(state, sample(572_000, 0.01, 5f), config) as AutoEndDecision.Continue).state
        state = (AutoEndPolicy.update(state, sample(573_000, 0.01, 0f), config) as AutoEndDecision.Continue).state
        assertTrue(AutoEndPolicy.update(state, sample(632_000, 0.01, 0f), config) is AutoEndDecision.Continue)
        assertTrue(AutoEndPolicy.update(state, sample(633_000, 0.01, 0f), config) is AutoEndDecision.Ended)
    }

    @Test(expected = IllegalArgumentException::class)
    fun autoEndConfigRejectsAZeroWindow() {
        AutoEndConfig(stationarySeconds = 0)
    }

    @Test
    fun accumulatorCountsDistanceOnlyWhileMovingAndClosesStopsOfFiveSecondsOrMore() {
        val acc = TripAccumulator(AutoEndConfig())
        assertNull(acc.add(sample(0, 0.0, 10f)))
        acc.add(sample(1_000, 0.0001, 10f))
        val moved = acc.distanceMetres
        assertEquals(11.1, moved, 0.1)
        // Standing still with GPS jitter: no distance, stop counted once it reaches 5 s.
        for (t in 2_000L..8_000L step 1_000L) assertNull(acc.add(sample(t, 0.0001 + (t % 3_000) * 1e-9, 0f)))
        assertEquals(moved, acc.distanceMetres, 1e-9)
        assertEquals(1, acc.stopCount)
        val stop = acc.add(sample(9_000, 0.0002, 10f))!!
        assertEquals(2_000L, stop.startedAtMs)
        assertEquals(7L, stop.durationSeconds)
        assertEquals(2_000L, acc.movingMs)
        assertEquals(7_000L, acc.stoppedMs)
        // A traffic light under 5 s is neither counted nor returned.
        acc.add(sample(10_000, 0.0002, 0f))
        acc.add(sample(12_000, 0.0002, 0f))
        assertNull(acc.add(sample(13_000, 0.0003, 10f)))
        assertEquals(1, acc.stopCount)
        // Duplicates and out-of-order fixes add nothing.
        val before = acc.movingMs
        acc.add(sample(12_500, 0.0004, 10f))
        assertEquals(before, acc.movingMs)
        // The average includes stopped time.
        assertEquals(acc.distanceMetres / ((acc.movingMs + acc.stoppedMs) / 1000.0) * 3.6, acc.avgSpeedKmh(), 1e-9)
    }

    @Test
    fun accumulatorSplitsAGpsHoleAndBreakContinuityClosesTheOpenStop() {
        val acc = TripAccumulator(AutoEndConfig())
        acc.add(sample(0, 0.0, 10f))
        // 10 s hole over ~11.1 m at 10 m/s: ~1.1 s moving, the rest stopped.
        acc.add(sample(10_000, 0.0001, 10f))
        assertEquals(1_111.9, acc.movingMs.toDouble(), 1.0)
        assertEquals(10_000L, acc.movingMs + acc.stoppedMs)
        for (t in 11_000L..17_000L step 1_000L) acc.add(sample(t, 0.0001, 0f))
        val stop = acc.breakContinuity()!!
        assertEquals(11_000L, stop.startedAtMs)
        assertEquals(6L, stop.durationSeconds)
        // The next fix after a break does not join the previous one.
        val distance = acc.distanceMetres
        acc.add(sample(18_000, 0.01, 10f))
        assertEquals(distance, acc.distanceMetres, 1e-9)
        assertNull(acc.breakContinuity())
    }

    /** Fixes one second apart on a circle turning by [turnRad] each second at [speed] m/s. */
    private fun turn(estimator: LeanEstimator, speed: Double, turnRad: Double, count: Int): Float {
        var lat = 40.0
        var lon = 20.0
        var heading = 0.0
        var lean = 0f
        for (i in 0 until count) {
            lean = estimator.onFix(i * 1_000L, lat, lon, speed.toFloat())
            lat += Math.toDegrees(speed * cos(heading) / 6_371_000.0)
            lon += Math.toDegrees(speed * sin(heading) / (6_371_000.0 * cos(Math.toRadians(lat))))
            heading += turnRad
        }
        return lean
    }

    @Test
    fun leanFollowsTheTurnRateSignedByDirectionAndClamped() {
        val expected = LeanEstimator.expectedLeanDegrees(15.0, 0.1)
        assertEquals(8.7, expected, 0.05)
        assertEquals(expected, turn(LeanEstimator(smoothing = 1.0), 15.0, 0.1, 6).toDouble(), 0.3)
        assertEquals(-expected, turn(LeanEstimator(smoothing = 1.0), 15.0, -0.1, 6).toDouble(), 0.3)
        assertEquals(30f, turn(LeanEstimator(smoothing = 1.0), 30.0, 0.6, 6), 0f)
        // 359 degrees to 1 degree is a 2 degree turn, not -358.
        assertEquals(Math.toRadians(2.0), LeanEstimator.wrapToPi(Math.toRadians(1.0 - 359.0)), 1e-9)
    }

    @Test
    fun leanSettlesUprightWhenSlowAndIgnoresJitter() {
        val estimator = LeanEstimator(smoothing = 1.0)
        val leaning = turn(estimator, 15.0, 0.1, 6)
        // A fix 100 ms later is jitter and changes nothing.
        assertEquals(leaning, estimator.onFix(5_100, 40.0, 20.0, 0f), 0f)
        // After a long gap the estimator re-anchors; stopped, the lean then halves towards zero.
        assertEquals(leaning, estimator.onFix(14_000, 40.0, 20.0, 0f), 0f)
        assertEquals(leaning / 2, estimator.onFix(15_000, 40.0, 20.0, 0f), 1e-4f)
        assertEquals(leaning / 4, estimator.onFix(16_000, 40.0, 20.0, 0f), 1e-4f)
        // Without history a slow fix stays at zero.
        val fresh = LeanEstimator()
        fresh.onFix(0, 40.0, 20.0, 0f)
        assertEquals(0f, fresh.onFix(1_000, 40.0, 20.0, 0f), 0f)
    }

    @Test
    fun screenIsHeldWhileARideIsInProgressAndOnlyWhenEnabled() {
        val recording = RecordingState.Recording(1, 0, 0.0, 0, 0, 0f, 0f, 0)
        val paused = RecordingState.Paused(1, 0, 0.0, 0, 0, 0f, 0, 5)
        val pending = RecordingState.PendingEnd(1, 0, 30)
        listOf(recording, paused, pending).forEach {
            assertTrue(ScreenAwake.shouldHold(it, enabled = true))
            assertFalse(ScreenAwake.shouldHold(it, enabled = false))
        }
        assertFalse(ScreenAwake.shouldHold(RecordingState.Idle, enabled = true))
        assertFalse(ScreenAwake.shouldHold(RecordingState.Finished(1), enabled = true))
    }
}
