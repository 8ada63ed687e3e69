/*
 * Turns one ride segment's raw 3-axis acceleration buckets, GPS speed readings and distance into a
 * 1–100 smoothness score with a band and per-factor breakdown. Data flows from score or rates into
 * longitudinalAcceleration, which finds gravity, the longitudinal axis by power iteration, and the
 * signal's sign from speed changes. ratesOf then turns that signal into per-10 km rates, and score
 * maps each rate to a sub-score with factorScore and blends them by weight. The object keeps no
 * state; every call works only on its arguments.
 */
package gr.ixbera.qikstart.domain.scoring

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The ride score — a 1–100 rating of how smoothly a segment was ridden.
 *
 * Each factor's rate per 10 km maps to a sub-score, and the factors are
 * blended by weight.
 *
 * The rates come from the longitudinal acceleration signal:
 *  1. the gravity direction is estimated from the summed 3-axis acceleration;
 *  2. with the gravity component removed, the principal axis of what is left
 *     is taken as the longitudinal axis, and each bucket's deviation from the
 *     mean acceleration is projected onto it;
 *  3. the GPS speed is used only to fix the signal's SIGN (brake =
 *     negative), since the axis sign is ambiguous.
 * Braking and acceleration are scored as deceleration and acceleration above
 * their thresholds, and abruptness as the change between consecutive samples
 * above its threshold.
 *
 * Cornering is not scored and is listed as a missing factor.
 */
object RideScoring {

    /**
     * Weights are relative: score divides by the sum of the braking, acceleration and abruptness
     * weights, which is 70 with the defaults.
     */
    data class ScoringConfig(
        val brakingWeight: Int = 40,
        val corneringWeight: Int = 30,
        val accelerationWeight: Int = 20,
        val abruptnessWeight: Int = 10,
        val brakingThresholdMps2: Double = 2.0,
        val accelerationThresholdMps2: Double = 1.5,
        val abruptnessThresholdMps3: Double = 1.0,
        /** Braking rate per 10 km that scores a 50 sub-score. */
        val brakingHalfMarkRate: Double = 40.0,
        /** Acceleration rate per 10 km that scores a 50 sub-score. */
        val accelerationHalfMarkRate: Double = 70.0,
        /** Abruptness rate per 10 km that scores a 50 sub-score. */
        val abruptnessHalfMarkRate: Double = 200.0
    )

    /** One timestamped bucket of 3-axis acceleration. */
    data class MotionBucket(
        val atEpochMs: Long,
        val accelX: Double,
        val accelY: Double,
        val accelZ: Double
    )

    /**
     * Matched to buckets only by an exactly equal atEpochMs.
     */
    data class SpeedReading(val atEpochMs: Long, val speedMps: Double)

    /**
     * score is the 0–100 sub-score from factorScore, and ratePer10Km is the raw rate it came from.
     */
    data class FactorScore(
        val key: String,
        val weight: Int,
        val ratePer10Km: Double,
        val score: Double
    )

    data class RideScore(
        val score: Int,
        val band: String,
        val factors: List<FactorScore>,
        val missingFactors: List<String>,
        val distanceKm: Double
    )

    /** Braking / acceleration / abruptness rates per 10 km. */
    data class Rates(val braking: Double, val acceleration: Double, val abruptness: Double) {
        /**
         * Any key other than the first two, including unknown ones, returns abruptness.
         */
        operator fun get(key: String): Double = when (key) {
            "braking" -> braking
            "acceleration" -> acceleration
            else -> abruptness
        }
    }

    /**
     * Rates from one segment's LONGITUDINAL acceleration samples (m/s²,
     * positive = forward, negative = braking — see [longitudinalAcceleration]).
     * Braking sums the acceleration below -threshold, acceleration the part
     * above +threshold, and abruptness the change between consecutive samples
     * above its threshold, each scaled to a rate per 10 km.
     */
    fun ratesOf(longitudinal: List<Double>, distanceMetres: Double, config: ScoringConfig = ScoringConfig()): Rates {
        // For 5000 m this is 10 / 5 = 2, so every sum is doubled; rates and score return null for
        // non-positive distance before reaching this.
        val perTenKm = 10.0 / (distanceMetres / 1000.0)
        // Only the excess beyond the threshold counts: a sample of -3.5 adds 1.5 with the default
        // 2.0, while -1.0 adds nothing.
        val braking = longitudinal.sumOf { maxOf(0.0, -it - config.brakingThresholdMps2) } * perTenKm
        val acceleration = longitudinal.sumOf { maxOf(0.0, it - config.accelerationThresholdMps2) } * perTenKm
        // Uses the raw difference between neighbouring samples, not divided by time; 0.4 then -1.2
        // differ by 1.6 and add 0.6 over the default threshold, and fewer than two samples give 0.
        val abruptness = (1 until longitudinal.size).sumOf { i ->
            maxOf(0.0, abs(longitudinal[i] - longitudinal[i - 1]) - config.abruptnessThresholdMps3)
        } * perTenKm
        return Rates(braking, acceleration, abruptness)
    }

    /** A segment's per-factor rates, or null when there's no recoverable signal. */
    fun rates(buckets: List<MotionBucket>, speeds: List<SpeedReading>, distanceMetres: Double, config: ScoringConfig = ScoringConfig()): Rates? {
        if (distanceMetres <= 0.0) return null
        // The elvis return exits rates with null straight from the argument position when no
        // signal is recoverable.
        return ratesOf(longitudinalAcceleration(buckets, speeds) ?: return null, distanceMetres, config)
    }

    /** Null when the segment has no recoverable signal or no distance. */
    fun score(buckets: List<MotionBucket>, speeds: List<SpeedReading>, distanceMetres: Double, config: ScoringConfig = ScoringConfig()): RideScore? {
        if (distanceMetres <= 0.0) return null
        val longitudinal = longitudinalAcceleration(buckets, speeds) ?: return null
        // Same pipeline as rates, but the rates are kept for the factor breakdown.
        val rawRates = ratesOf(longitudinal, distanceMetres, config)
        val factors = listOf(
            FactorScore("braking", config.brakingWeight, rawRates.braking, factorScore(rawRates.braking, config.brakingHalfMarkRate)),
            FactorScore("acceleration", config.accelerationWeight, rawRates.acceleration, factorScore(rawRates.acceleration, config.accelerationHalfMarkRate)),
            FactorScore("abruptness", config.abruptnessWeight, rawRates.abruptness, factorScore(rawRates.abruptness, config.abruptnessHalfMarkRate))
        )
        val totalWeight = factors.sumOf { it.weight }.toDouble()
        val weighted = factors.sumOf { it.weight * it.score }
        // Example with defaults: braking rate 40 scores 50, acceleration 0 scores 100, abruptness
        // 200 scores 50, so (2000 + 2000 + 500) / 70 ≈ 64.3, giving 64 and SPIRITED; coerceIn
        // lifts a rounded 0 to 1.
        val score = (weighted / totalWeight).roundToInt().coerceIn(1, 100)
        // Cornering is always reported as missing, and the distance is converted to kilometres.
        return RideScore(score, band(score), factors, listOf(CORNERING), distanceMetres / 1000.0)
    }

    /**
     * The longitudinal acceleration signal (m/s², positive = forward speed
     * increase, negative = braking) for one segment, or null without enough
     * signal. See the class doc for the method.
     */
    fun longitudinalAcceleration(buckets: List<MotionBucket>, speeds: List<SpeedReading>): List<Double>? {
        // Fewer than 10 buckets is treated as no signal.
        if (buckets.size < 10) return null
        val means = buckets.map { Vec3(it.accelX, it.accelY, it.accelZ) }
        // A sum, not a mean; only its direction is used, and a zero-length sum returns null
        // through normalise.
        val summed = Vec3(means.sumOf { it.x }, means.sumOf { it.y }, means.sumOf { it.z })
        val vertical = normalise(summed) ?: return null
        // Longitudinal axis = principal direction of the signal with its
        // gravity component removed.
        val horizontal = means
            .map { it - vertical * (it dot vertical) }
            .let(::principalAxis)
            .let { orthogonalise(it, vertical) } ?: return null
        // Each bucket's deviation from the average of all bucket vectors is projected on the unit
        // axis, so a constant offset does not enter the signal.
        val meanVector = Vec3(means.sumOf { it.x }, means.sumOf { it.y }, means.sumOf { it.z }) * (1.0 / means.size)
        var longitudinal = means.map { (it - meanVector) dot horizontal }
        // The principal axis has an arbitrary sign, so the whole signal is negated when the GPS
        // correlation says so.
        if (signIsFlipped(buckets, speeds, longitudinal)) longitudinal = longitudinal.map { -it }
        return longitudinal
    }

    /**
     * Thresholds are inclusive lower bounds: 85 is SMOOTH, 84 NORMAL, 50 SPIRITED, 49 HARSH.
     */
    private fun band(score: Int): String = when {
        score >= 85 -> "SMOOTH"
        score >= 70 -> "NORMAL"
        score >= 50 -> "SPIRITED"
        else -> "HARSH"
    }

    /**
     * Fixes the axis's ambiguous sign using the GPS speed change over the
     * preceding second: when the longitudinal signal correlates negatively
     * with the measured speed change, throttle reads as braking and the
     * whole signal must be flipped. Needs at least 5 matched seconds.
     */
    private fun signIsFlipped(buckets: List<MotionBucket>, speeds: List<SpeedReading>, longitudinal: List<Double>): Boolean {
        // Readings with duplicate timestamps collapse to the last one in the list.
        val speedByTime = speeds.associateBy { it.atEpochMs }
        val pairs = mutableListOf<Pair<Double, Double>>() // (longitudinal acceleration, measured speed change)
        for (i in buckets.indices) {
            // A bucket counts only when speed readings exist at exactly its timestamp and exactly
            // 1000 ms before it.
            val current = speedByTime[buckets[i].atEpochMs] ?: continue
            val earlier = speedByTime[buckets[i].atEpochMs - 1000] ?: continue
            val dt = (current.atEpochMs - earlier.atEpochMs) / 1000.0
            if (dt <= 0.0 || dt > 3.0) continue
            // longitudinal was mapped from buckets, so index i pairs each sample with its own
            // bucket's speed change.
            pairs.add(longitudinal[i] to (current.speedMps - earlier.speedMps) / dt)
        }
        // With too few matches the sign is left as computed.
        if (pairs.size < 5) return false
        val meanControl = pairs.map { it.first }.average()
        val meanMeasured = pairs.map { it.second }.average()
        // Pearson correlation; because both spreads are positive, its sign equals the numerator's
        // sign.
        val numerator = pairs.sumOf { (it.first - meanControl) * (it.second - meanMeasured) }
        val controlSpread = sqrt(pairs.sumOf { (it.first - meanControl) * (it.first - meanControl) })
        val measuredSpread = sqrt(pairs.sumOf { (it.second - meanMeasured) * (it.second - meanMeasured) })
        // A constant series on either side carries no sign information, so no flip.
        if (controlSpread <= 0.0 || measuredSpread <= 0.0) return false
        return numerator / (controlSpread * measuredSpread) < 0.0
    }

    private data class Vec3(val x: Double, val y: Double, val z: Double) {
        infix fun dot(o: Vec3) = x * o.x + y * o.y + z * o.z
        operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
        operator fun times(k: Double) = Vec3(x * k, y * k, z * k)
        fun norm() = sqrt(x * x + y * y + z * z)
    }

    /**
     * Vectors shorter than 1e-9 have no usable direction and give null.
     */
    private fun normalise(v: Vec3): Vec3? {
        val n = v.norm()
        return if (n < 1e-9) null else v * (1.0 / n)
    }

    /** Unit vector of greatest variance through the origin (3x3 power iteration). */
    private fun principalAxis(vectors: List<Vec3>): Vec3 {
        // c[i][j] is the mean product of components i and j, a symmetric matrix whose dominant
        // eigenvector is the axis sought.
        val n = vectors.size.toDouble()
        // Second-moment matrix about the origin.
        val c = Array(3) { i ->
            DoubleArray(3) { j ->
                vectors.sumOf { comp(it, i) * comp(it, j) } / n
            }
        }
        // Starts from the first row; if that row is zero the x axis is returned unchanged.
        var v = normalise(Vec3(c[0][0], c[0][1], c[0][2])) ?: return Vec3(1.0, 0.0, 0.0)
        // A fixed 200 multiplications by c pull v toward the dominant eigenvector without a
        // convergence test.
        repeat(200) {
            val next = Vec3(
                c[0][0] * v.x + c[0][1] * v.y + c[0][2] * v.z,
                c[1][0] * v.x + c[1][1] * v.y + c[1][2] * v.z,
                c[2][0] * v.x + c[2][1] * v.y + c[2][2] * v.z
            )
            // If c sends v to almost zero, v is kept as the answer.
            if (next.norm() < 1e-12) return v
            v = normalise(next) ?: return v
        }
        return v
    }

    /**
     * Removes the component along against (assumed unit length) and renormalises; null when v is
     * parallel to it.
     */
    private fun orthogonalise(v: Vec3, against: Vec3): Vec3? =
        normalise(v - against * (v dot against))

    private fun comp(v: Vec3, i: Int) = when (i) {
        0 -> v.x
        1 -> v.y
        else -> v.z
    }

    // 1/(r+1) maps rate 0 -> 100, rate = half-mark -> 50, and approaches 0
    // as harshness grows.
    private fun factorScore(ratePer10Km: Double, halfMarkRate: Double) =
        100.0 / (ratePer10Km / halfMarkRate + 1.0)

    /**
     * The key reported in RideScore.missingFactors.
     */
    const val CORNERING = "cornering"
}
