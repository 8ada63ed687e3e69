package gr.ixbera.qikstart.domain.recording

import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Phone-only lean-angle estimator — no external sensor, just what the rider is
 * wearing. Lean is estimated as the angle the motorcycle must be banked to turn
 * at the observed rate:
 *
 * ```
 *     lean = atan( v · ψ̇ / g )
 * ```
 *
 * where `v` is forward speed (from GPS), `ψ̇` is the rate of change of course
 * (from successive GPS bearings) and `g` is gravity.
 *
 * The result follows the GPS update rate and is therefore laggy and noisy; it is
 * an approximation meant for live display and ballpark analytics.
 *
 * Sign convention: negative = leaning left, positive = leaning right.
 *
 * Feed it one [onFix] per GPS update.
 *
 * @param smoothing          low-pass factor in `[0,1]`; 0 = frozen, 1 = raw.
 * @param minSpeedMps        below this the bike is assumed upright.
 * @param minIntervalMs      drop fixes that arrive too soon apart (GPS jitter).
 * @param maxIntervalMs      a longer gap (signal dropout / pause) invalidates
 *                           derivatives, so we re-anchor instead.
 * @param minStepMetres      position deltas smaller than this are dominated by
 *                           GPS noise; skip them so bearing/heading stay sane.
 */
class LeanEstimator(
    private val smoothing: Double = 0.7,
    private val minSpeedMps: Double = 2.5,
    private val minIntervalMs: Long = 400L,
    private val maxIntervalMs: Long = 8_000L,
    private val minStepMetres: Double = 1.5,
) {
    private var anchor: Fix? = null
    private var previousHeadingRad: Double? = null
    private var filtered: Double? = null

    /**
     * Feed one GPS fix; returns the current smoothed lean in degrees
     * (0 while stopped / upright). [atMs] is a monotonically increasing
     * timestamp in milliseconds.
     */
    fun onFix(atMs: Long, latitude: Double, longitude: Double, speedMps: Float): Float {
        val fix = Fix(atMs, latitude, longitude, speedMps.toDouble())
        val a = anchor

        // No baseline yet: just record it.
        if (a == null) {
            anchor = fix
            return current()
        }

        val dtMs = atMs - a.atMs
        // Too soon → jitter, ignore entirely (don't even move the anchor).
        if (dtMs < minIntervalMs) return current()

        // Too long a gap → derivatives are meaningless; re-anchor and reset.
        if (dtMs > maxIntervalMs) {
            anchor = fix
            previousHeadingRad = null
            return current()
        }

        val meanSpeed = (fix.speedMps + a.speedMps) / 2.0
        // Slow / stopped → bike is upright.
        if (meanSpeed < minSpeedMps) {
            anchor = fix
            // The stored heading is cleared so the first turn rate after moving again is not taken
            // against a heading from before the stop.
            previousHeadingRad = null
            return settleTowards(0.0)
        }

        // Not enough movement → heading unstable, keep the old anchor and hold.
        val step = metresBetween(a.lat, a.lon, fix.lat, fix.lon)
        // Returning before the anchor moves lets small steps add up from the same anchor until
        // they pass minStepMetres, or until the gap exceeds maxIntervalMs.
        if (step < minStepMetres) {
            return current()
        }

        val headingRad = bearingRadians(a.lat, a.lon, fix.lat, fix.lon)
        // The anchor advances only after a step long enough to give a usable bearing.
        anchor = fix

        val prevHeading = previousHeadingRad
        previousHeadingRad = headingRad
        if (prevHeading == null) {
            // Need two headings to get a turn rate.
            return current()
        }

        val dtSec = dtMs / 1000.0
        // Only the latest interval divides the heading change. For example, a 0.2 rad change over
        // 1 s at 10 m/s gives atan(10·0.2/9.80665) ≈ 11.5°.
        val turnRate = wrapToPi(headingRad - prevHeading) / dtSec
        // The clamp runs before smoothing, so one noisy heading jump moves the filter by at most
        // 30° of input.
        val lean = expectedLeanDegrees(meanSpeed, turnRate).coerceIn(-MAX_DEGREES, MAX_DEGREES)
        return smooth(lean)
    }

    /** Clear all state (e.g. when a new recording starts). */
    fun reset() {
        anchor = null
        previousHeadingRad = null
        filtered = null
    }

    private fun current(): Float = (filtered ?: 0.0).toFloat()

    private fun smooth(raw: Double): Float {
        val f = filtered
        // This is an exponential filter whose first value is taken unchanged. With smoothing 0.7,
        // filtered 10 and raw 20, the result is 17.
        val next = if (f == null) raw else f + smoothing * (raw - f)
        filtered = next
        return next.toFloat()
    }

    private fun settleTowards(target: Double): Float {
        // With no filter history the result stays 0 and no state is created.
        val f = filtered ?: return 0f
        // Decay toward upright over a couple of samples rather than snapping.
        val decayed = f + (target - f) * 0.5
        return smooth(decayed)
    }

    private data class Fix(val atMs: Long, val lat: Double, val lon: Double, val speedMps: Double)

    companion object {
        /** Hard ceiling on the reported angle. */
        const val MAX_DEGREES = 30.0

        const val GRAVITY = 9.80665

        private const val EARTH_RADIUS_M = 6_371_000.0

        /** Bearing from point 1 to point 2 on a flat local approximation, in radians (0 = north, π/2 = east). */
        fun bearingRadians(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            // The east component is scaled by cos(mean latitude) because longitude degrees shrink
            // away from the equator. atan2(east, north) puts 0 at north.
            return atan2(Math.toRadians(lon2 - lon1) * cos(Math.toRadians((lat1 + lat2) / 2.0)), dLat)
        }

        /** Wrap an angle difference into `(-π, π]` so a 359° → 1° heading change reads as +2°, not −358°. */
        fun wrapToPi(radians: Double): Double {
            var r = radians
            // The loops handle any multiple of 2π, not just one wrap.
            while (r > Math.PI) r -= 2 * Math.PI
            while (r <= -Math.PI) r += 2 * Math.PI
            return r
        }

        /** The lean angle a vehicle must hold to turn at [turnRateRadPerSec] while moving at [speedMps]. */
        fun expectedLeanDegrees(speedMps: Double, turnRateRadPerSec: Double): Double =
            Math.toDegrees(atan(speedMps * turnRateRadPerSec / GRAVITY))

        /** Distance in metres (flat equirectangular approximation — fine for short steps). */
        fun metresBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1) * EARTH_RADIUS_M
            val dLon = Math.toRadians(lon2 - lon1) * EARTH_RADIUS_M *
                cos(Math.toRadians((lat1 + lat2) / 2.0))
            return hypot(dLat, dLon)
        }
    }
}
