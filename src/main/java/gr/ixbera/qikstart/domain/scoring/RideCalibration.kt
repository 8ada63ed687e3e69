package gr.ixbera.qikstart.domain.scoring

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Checks that the phone mount stayed put across a rider's rides, and retunes the scoring
 * half-marks from the rider's own rates once there are enough rides.
 */
object RideCalibration {

    /** Largest angle, in degrees, between a ride's axes and the pooled axes that still counts as the same mount. */
    const val MOUNT_MOVED_DEGREES = 25.0

    /** Rides needed before the scoring constants are retuned from percentiles of the rides' rates. */
    const val MIN_RIDES_FOR_TUNING = 10

    /**
     * Calibrates solo rides and rides with a passenger separately, so each group is pooled only
     * over its own rides and neither is tuned on numbers that belong to the other.
     */
    fun runBoth(
        rides: List<RideInput>,
        config: RideScoring.ScoringConfig = RideScoring.ScoringConfig(),
    ): Both = Both(
        solo = run(rides.filter { !it.isPillion }, config, "solo"),
        pillion = run(rides.filter { it.isPillion }, config, "with a passenger"),
    )

    /**
     * One ride with its motion trace. [pillionName] is non-null for rides with a passenger.
     */
    data class RideInput(
        val tripId: Long,
        val buckets: List<RideScoring.MotionBucket>,
        val speeds: List<RideScoring.SpeedReading>,
        val distanceMetres: Double,
        val pillionName: String? = null,
    ) {
        // Any non-null name, even a blank one, marks the ride as having a passenger.
        val isPillion: Boolean get() = pillionName != null
    }

    /** How one ride's mount sits against the pooled axes. */
    data class MountFit(
        val tripId: Long,
        /** Degrees between this ride's mean gravity axis and the pooled one. 0 = same mount, same way up. */
        val upDegrees: Double,
        /**
         * Degrees between this ride's in-plane principal axis and the pooled one, each made
         * horizontal against its own gravity axis.
         */
        val forwardDegrees: Double,
    )

    data class Spread(
        val key: String,
        val unit: String,
        val min: Double,
        val median: Double,
        val p90: Double,
        val max: Double,
    )

    data class Calibration(
        val ridesAnalysed: Int,
        val secondsOfMotion: Int,
        val fits: List<MountFit>,
        val worstUpDegrees: Double,
        val worstForwardDegrees: Double,
        val mountConsistent: Boolean,
        val spreads: List<Spread>,
        /**
         * The config with each half-mark set to the 90th percentile of the rides' rates. Null when
         * fewer than [MIN_RIDES_FOR_TUNING] rides were analysed.
         */
        val tuned: RideScoring.ScoringConfig?,
        val verdict: String,
    )

    fun run(
        rides: List<RideInput>,
        config: RideScoring.ScoringConfig = RideScoring.ScoringConfig(),
        /** What is being calibrated, named in the verdict; blank for no name. */
        group: String = "",
    ): Calibration {
        /**
         * A ride is used only with a positive distance and at least MIN_RIDES_FOR_TUNING (10)
         * motion buckets, so the one constant sets both the bucket floor and the ride count for
         * tuning.
         */
        val usable = rides.filter { it.distanceMetres > 0 && it.buckets.size >= MIN_RIDES_FOR_TUNING }

        val pooled = usable.flatMap { it.buckets }
        // Pooled gravity axis: the mean acceleration over every bucket of every usable ride.
        val pooledUp = if (pooled.isEmpty()) null
        else unit(pooled.map { it.accelX }.average(), pooled.map { it.accelY }.average(), pooled.map { it.accelZ }.average())

        // Pooled forward axis: the principal axis of the accelerations with gravity removed,
        // made horizontal against the pooled gravity axis.
        val pooledForward = pooledUp?.let { up ->
            principalAxis(pooled.map { b ->
                val h = b.accelX * up[0] + b.accelY * up[1] + b.accelZ * up[2]
                // Subtracting the part along the gravity axis leaves only the motion in the plane
                // across it.
                sub(b.accelX, b.accelY, b.accelZ, scale(up, h))
            })?.let { orthogonalise(it, up) }
        }

        val fits = usable.mapNotNull { ride ->
            // Rides without a longitudinal reading, or without usable axes, are not fitted.
            if (RideScoring.longitudinalAcceleration(ride.buckets, ride.speeds) == null) return@mapNotNull null
            // pooledUp is null when no usable ride has buckets or the mean acceleration is near
            // zero, and then no ride is fitted at all.
            val up = pooledUp ?: return@mapNotNull null
            val mean = ride.buckets.size.let { n ->
                unit(
                    ride.buckets.sumOf { it.accelX } / n,
                    ride.buckets.sumOf { it.accelY } / n,
                    ride.buckets.sumOf { it.accelZ } / n,
                )
            } ?: return@mapNotNull null
            val forward = pooledForward ?: return@mapNotNull null
            val planar = ride.buckets.map { b ->
                val h = b.accelX * mean[0] + b.accelY * mean[1] + b.accelZ * mean[2]
                sub(b.accelX, b.accelY, b.accelZ, scale(mean, h))
            }.let(::principalAxis)?.let { orthogonalise(it, mean) } ?: return@mapNotNull null
            MountFit(ride.tripId, axisAngle(mean, up), axisAngle(planar, forward))
        }

        val worstUp = fits.maxOfOrNull { it.upDegrees } ?: 0.0
        val worstForward = fits.maxOfOrNull { it.forwardDegrees } ?: 0.0
        /**
         * With no fits, all() is true, so the mount counts as consistent and both worst angles are
         * 0.0.
         */
        val consistent = fits.all { it.upDegrees <= MOUNT_MOVED_DEGREES && it.forwardDegrees <= MOUNT_MOVED_DEGREES }

        /**
         * RideScoring.rates can drop a ride, so the spreads and percentiles may cover fewer rides
         * than ridesAnalysed.
         */
        val rates = usable
            .mapNotNull { RideScoring.rates(it.buckets, it.speeds, it.distanceMetres, config) }

        val spreads = listOf(
            spreadOf("braking", "m/s per 10 km", rates.map { it.braking }),
            spreadOf("acceleration", "m/s per 10 km", rates.map { it.acceleration }),
            spreadOf("abruptness", "m/s^3 per 10 km", rates.map { it.abruptness }),
        )

        /**
         * Tuning is gated on the number of usable rides, not on how many of them produced rates.
         */
        val tuned = if (usable.size >= MIN_RIDES_FOR_TUNING) {
            config.copy(
                brakingHalfMarkRate = percentile(rates.map { it.braking }, 0.90),
                accelerationHalfMarkRate = percentile(rates.map { it.acceleration }, 0.90),
                abruptnessHalfMarkRate = percentile(rates.map { it.abruptness }, 0.90),
            )
        } else null

        return Calibration(
            ridesAnalysed = usable.size,
            secondsOfMotion = usable.sumOf { it.buckets.size },
            fits = fits,
            worstUpDegrees = worstUp,
            worstForwardDegrees = worstForward,
            mountConsistent = consistent,
            spreads = spreads,
            tuned = tuned,
            verdict = buildVerdict(usable.size, consistent, maxOf(worstUp, worstForward), tuned != null, group),
        )
    }

    private fun buildVerdict(
        rides: Int,
        consistent: Boolean,
        worstDegrees: Double,
        tuned: Boolean,
        group: String,
    ): String {
        val g = if (group.isBlank()) "" else " for $group rides"
        return when {
            rides == 0 -> "No rides$g with a motion trace yet, so there is nothing to calibrate from."
            !consistent -> "The mount has moved: one ride sits ${"%.0f".format(worstDegrees)} degrees from the pooled axes, past the ${"%.0f".format(MOUNT_MOVED_DEGREES)} degree limit. " +
                "Re-seat the phone and record a ride, then run this again - until then the scores for those rides are measured against a mount that did not apply."
            tuned -> "$rides $group ride(s), mount stable (worst ${"%.0f".format(worstDegrees)} degrees from the pooled axes). " +
                "Each factor's half-mark has been retuned from your own riding: it is now the rate that 90% of these rides come in under, so about one ride in ten scores below 50."
            else -> "$rides $group ride(s), mount stable (worst ${"%.0f".format(worstDegrees)} degrees from the pooled axes)." +
                " Not enough rides to retune the constants: $MIN_RIDES_FOR_TUNING are needed and there are $rides, because a percentile over fewer is just the largest number in the room. " +
                "The mount check above is still worth having."
        }
    }

    private fun spreadOf(key: String, unit: String, values: List<Double>) = Spread(
        key = key,
        unit = unit,
        min = values.minOrNull() ?: 0.0,
        median = percentile(values, 0.5),
        p90 = percentile(values, 0.9),
        max = values.maxOrNull() ?: 0.0,
    )

    /** Linear-interpolation percentile. */
    fun percentile(values: List<Double>, p: Double): Double {
        // An empty list gives 0.0, so a tuned half-mark is 0.0 when no ride yielded rates.
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        if (sorted.size == 1) return sorted[0]
        // The position is interpolated between neighbours. For example, values 1..5 with p = 0.9
        // give pos = 3.6, so the result is 4 + (5 - 4) * 0.6 = 4.6. p outside 0..1 is clamped
        // first.
        val pos = p.coerceIn(0.0, 1.0) * (sorted.size - 1)
        val lo = pos.toInt()
        val hi = (lo + 1).coerceAtMost(sorted.size - 1)
        return sorted[lo] + (sorted[hi] - sorted[lo]) * (pos - lo)
    }

    /**
     * Where the motion is concentrated, as a unit vector: the leading eigenvector of the
     * second-moment matrix of [vectors], found by power iteration. Its sign is meaningless.
     */
    private fun principalAxis(vectors: List<DoubleArray>): DoubleArray? {
        // The second-moment matrix needs at least two vectors, so fewer than two gives no axis.
        if (vectors.size < 2) return null
        val n = vectors.size.toDouble()
        val c = List(3) { i -> DoubleArray(3) { j -> vectors.sumOf { it[i] * it[j] } / n } }

        // Power iteration starts from the matrix's first row. If that row has near-zero length, no
        // axis is found.
        var v = unit(c[0][0], c[0][1], c[0][2]) ?: return null
        // The loop always runs a fixed 200 rounds with no convergence test. Repeated
        // multiplication turns v toward the leading eigenvector.
        repeat(200) {
            val next = doubleArrayOf(
                c[0][0] * v[0] + c[0][1] * v[1] + c[0][2] * v[2],
                c[1][0] * v[0] + c[1][1] * v[1] + c[1][2] * v[2],
                c[2][0] * v[0] + c[2][1] * v[1] + c[2][2] * v[2],
            )
            val norm = sqrt(next[0] * next[0] + next[1] * next[1] + next[2] * next[2])
            // If the matrix sends v to near zero, there is no dominant direction to follow, so the
            // current v is kept.
            if (norm < 1e-12) return v
            v = doubleArrayOf(next[0] / norm, next[1] / norm, next[2] / norm)
        }
        return v
    }

    /** [v] with its component along [against] removed, as a unit vector. */
    private fun orthogonalise(v: DoubleArray, against: DoubleArray): DoubleArray? {
        val along = dot(v, against)
        return unit(v[0] - along * against[0], v[1] - along * against[1], v[2] - along * against[2])
    }

    private fun unit(x: Double, y: Double, z: Double): DoubleArray? {
        val n = sqrt(x * x + y * y + z * z)
        return if (n < 1e-9) null else doubleArrayOf(x / n, y / n, z / n)
    }

    private fun scale(v: DoubleArray, k: Double) = doubleArrayOf(v[0] * k, v[1] * k, v[2] * k)
    private fun sub(x: Double, y: Double, z: Double, v: DoubleArray) = doubleArrayOf(x - v[0], y - v[1], z - v[2])

    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

    /** Angle between two axes, ignoring sign: an axis is not an arrow, and a mount flipped front/back is the same mount. */
    private fun axisAngle(a: DoubleArray, b: DoubleArray): Double {
        // abs makes opposite axes count as 0 degrees. The clamp stops rounding just past 1 from
        // making acos return NaN.
        val c = abs(dot(a, b)).coerceIn(0.0, 1.0)
        return Math.toDegrees(acos(c))
    }

    /** Calibrations for solo rides and for rides with a passenger. */
    data class Both(val solo: Calibration, val pillion: Calibration) {
        /** How many more pillion rides are needed before the pillion constants are tuned. */
        val pillionRidesShort: Int get() = (MIN_RIDES_FOR_TUNING - pillion.ridesAnalysed).coerceAtLeast(0)
    }
}
