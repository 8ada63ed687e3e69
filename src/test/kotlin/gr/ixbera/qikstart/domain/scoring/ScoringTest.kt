/*
 * Exercises ride scoring, live score notes and calibration on one synthetic ride: twenty
 * one-second motion buckets whose forward acceleration repeats a ten-value pattern, plus GPS
 * speeds built from the same values. The fields accel, buckets and speeds feed every test, so
 * changing a value in accel shifts every expected rate, score and tuned half-mark below.
 * RideScoring.rates turns the ride into per-10-km rates and score blends them against half-mark
 * rates. LiveScoreRules wraps a score for display, and RideCalibration derives half-marks from
 * many copies of the same ride.
 */
package gr.ixbera.qikstart.domain.scoring

import gr.ixbera.qikstart.domain.scoring.RideScoring.MotionBucket
import gr.ixbera.qikstart.domain.scoring.RideScoring.SpeedReading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScoringTest {

    /** Forward acceleration per second (m/s²): hard braking, gentle throttle; sums to zero so gravity stays on one axis. */
    private val accel = listOf(0.0, 2.5, 2.5, -5.0, 0.0, 1.0, 1.0, 1.0, -3.0, 0.0).let { it + it }

    /** Gravity on z and the bike's axis on x (or -x for a phone mounted the other way round). */
    private fun buckets(sign: Double = 1.0, gravityOnY: Boolean = false) = accel.mapIndexed { i, a ->
        if (gravityOnY) MotionBucket(i * 1_000L, sign * a, 9.81, 0.0) else MotionBucket(i * 1_000L, sign * a, 0.0, 9.81)
    }

    /** GPS speeds whose change over each second is that second's acceleration. */
    private val speeds = accel.runningFold(10.0) { v, a -> v + a }.drop(1)
        .mapIndexed { i, v -> SpeedReading(i * 1_000L, v) }

    @Test
    fun ratesCountOnlyTheExcessOverThresholdsAndGpsFixesAReversedMount() {
        // rates returns a nullable result, hence the !!. With a distance of exactly 10 km the
        // per-10-km rates equal the totals over the twenty buckets, and since accel repeats its
        // pattern twice, each total is twice what one ten-second pattern adds.
        val rates = RideScoring.rates(buckets(), speeds, 10_000.0)!!
        assertEquals(8.0, rates.braking, 1e-9)
        assertEquals(4.0, rates.acceleration, 1e-9)
        assertEquals(34.0, rates.abruptness, 1e-9)
        // Flipping the sign of every bucket leaves braking and acceleration unchanged. The GPS
        // speeds still rise and fall with the unflipped accel, so they show which way is forward.
        val reversed = RideScoring.rates(buckets(sign = -1.0), speeds, 10_000.0)!!
        assertEquals(8.0, reversed.braking, 1e-9)
        assertEquals(4.0, reversed.acceleration, 1e-9)
        // Without GPS speeds the sign stays ambiguous: braking reads as throttle.
        assertEquals(2.0, RideScoring.rates(buckets(sign = -1.0), emptyList(), 10_000.0)!!.braking, 1e-9)
        // Half the distance doubles the rate per 10 km.
        assertEquals(16.0, RideScoring.rates(buckets(), speeds, 5_000.0)!!.braking, 1e-9)
    }

    @Test
    fun scoreBlendsFactorsByWeightIntoABand() {
        // Each half-mark is set equal to the rate this ride produces (8, 4 and 34 from the first
        // test), so every factor sits exactly at its half-mark and the blend comes out at 50.
        val atHalfMarks = RideScoring.ScoringConfig(brakingHalfMarkRate = 8.0, accelerationHalfMarkRate = 4.0, abruptnessHalfMarkRate = 34.0)
        val score = RideScoring.score(buckets(), speeds, 10_000.0, atHalfMarks)!!
        assertEquals(50, score.score)
        assertEquals("SPIRITED", score.band)
        // The ride still scores with CORNERING listed as missing, and the 10,000 m distance comes
        // back as 10 km.
        assertEquals(listOf(RideScoring.CORNERING), score.missingFactors)
        assertEquals(10.0, score.distanceKm, 1e-9)
        // Braking weighs most: halving only its half-mark costs more than halving acceleration's.
        val brakingHarsher = RideScoring.score(buckets(), speeds, 10_000.0, atHalfMarks.copy(brakingHalfMarkRate = 4.0))!!
        val accelHarsher = RideScoring.score(buckets(), speeds, 10_000.0, atHalfMarks.copy(accelerationHalfMarkRate = 2.0))!!
        assertTrue(brakingHarsher.score < accelHarsher.score)
        assertEquals("HARSH", brakingHarsher.band)
        // No gentle motion above thresholds: full marks.
        val calm = accel.indices.map { MotionBucket(it * 1_000L, if (it % 2 == 0) 0.2 else -0.2, 0.0, 9.81) }
        assertEquals("SMOOTH", RideScoring.score(calm, emptyList(), 10_000.0)!!.band)
        assertEquals(100, RideScoring.score(calm, emptyList(), 10_000.0)!!.score)
        // Too few buckets or no distance: no score.
        assertNull(RideScoring.score(buckets().take(9), speeds, 10_000.0))
        assertNull(RideScoring.score(buckets(), speeds, 0.0))
    }

    @Test
    fun liveScoreExplainsMissingAndProvisionalScores() {
        // 19 and 20 seconds of movement fall on either side of the boundary between the two notes
        // given when there is no score.
        assertEquals("Score needs about 20s of movement.", LiveScoreRules.of(null, 100.0, 19).note)
        assertEquals("Nothing to score yet.", LiveScoreRules.of(null, 100.0, 20).note)
        val score = RideScoring.score(buckets(), speeds, 10_000.0)!!
        // 2,500 m is a quarter of the 10 km the rates are scaled to, so each event counts 4 times.
        // At 3,000 m the score is no longer provisional, so the cutoff lies between the two
        // distances.
        val early = LiveScoreRules.of(score, 2_500.0, 300)
        assertEquals(score.score, early.points)
        assertTrue(early.provisional)
        assertTrue(early.note, early.note.endsWith("each event counts 4 times."))
        assertFalse(LiveScoreRules.of(score, 3_000.0, 300).provisional)
        // A zero distance yields a factor of 0 rather than a division by zero.
        assertEquals(0.0, LiveScoreRules.extrapolationFactor(0.0), 0.0)
    }

    /**
     * Builds count identical 10 km rides with consecutive ids starting at firstId, all tagged with
     * the optional pillion name.
     */
    private fun rides(count: Int, pillion: String? = null, firstId: Long = 1) =
        (0 until count).map { RideCalibration.RideInput(firstId + it, buckets(), speeds, 10_000.0, pillion) }

    @Test
    fun calibrationRetunesHalfMarksOnlyFromTenRides() {
        // Sorted, the values are 1 to 5, and the 0.9 percentile sits at position 0.9 × 4 = 3.6,
        // between 4 and 5. Interpolating linearly gives 4 + 0.6 × 1 = 4.6, and an empty list gives
        // 0.
        assertEquals(4.6, RideCalibration.percentile(listOf(5.0, 1.0, 3.0, 2.0, 4.0), 0.9), 1e-9)
        assertEquals(0.0, RideCalibration.percentile(emptyList(), 0.9), 0.0)
        val nine = RideCalibration.run(rides(9))
        assertNull(nine.tuned)
        assertTrue(nine.mountConsistent)
        assertTrue(nine.verdict, nine.verdict.contains("Not enough rides"))
        // With ten identical rides every percentile equals the single ride's rate, so the tuned
        // half-marks are the rates from the first test.
        val ten = RideCalibration.run(rides(10))
        assertEquals(8.0, ten.tuned!!.brakingHalfMarkRate, 1e-9)
        assertEquals(4.0, ten.tuned!!.accelerationHalfMarkRate, 1e-9)
        assertEquals(34.0, ten.tuned!!.abruptnessHalfMarkRate, 1e-9)
        // 200 seconds is ten rides of twenty one-second buckets. The angle is 0 because gravity
        // lies on z in every ride.
        assertEquals(200, ten.secondsOfMotion)
        assertEquals(0.0, ten.worstUpDegrees, 1e-3)
        assertEquals("No rides with a motion trace yet, so there is nothing to calibrate from.", RideCalibration.run(emptyList()).verdict)
    }

    @Test
    fun calibrationSpotsAMovedMountAndKeepsPillionRidesApart() {
        val moved = RideCalibration.run(
            listOf(
                RideCalibration.RideInput(1, buckets(), speeds, 10_000.0),
                RideCalibration.RideInput(2, buckets(gravityOnY = true), speeds, 10_000.0),
            ),
        )
        assertFalse(moved.mountConsistent)
        // One ride has gravity on z and the other on y, 90 degrees apart, and the expected 45 is
        // half of that.
        assertEquals(45.0, moved.worstUpDegrees, 0.5)
        assertTrue(moved.verdict, moved.verdict.startsWith("The mount has moved"))
        // A trace under 10 buckets is not usable.
        val short = RideCalibration.RideInput(99, buckets().take(9), speeds, 10_000.0)
        // The input is two solo rides, three pillion rides and one short solo ride, and the short
        // ride is dropped. The 7 equals the ten rides calibration needed above less the three
        // pillion rides.
        val both = RideCalibration.runBoth(rides(2) + rides(3, pillion = "Anna", firstId = 10) + short)
        assertEquals(2, both.solo.ridesAnalysed)
        assertEquals(3, both.pillion.ridesAnalysed)
        assertEquals(7, both.pillionRidesShort)
    }
}
