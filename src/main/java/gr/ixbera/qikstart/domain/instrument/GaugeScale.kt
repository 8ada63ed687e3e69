package gr.ixbera.qikstart.domain.instrument

import kotlin.math.roundToInt

/**
 * The pure mapping from speed to gauge geometry: the dial sweeps
 * [START_ANGLE] through [SWEEP] degrees and the needle's angle is the
 * fraction of the maximum speed reached, clamped.
 *
 * Holding this as plain Kotlin - no Compose types - keeps the fractions
 * (the clamp at both ends, the no-speed floor) testable on their own.
 */
object GaugeScale {

    /** The dial start angle, degrees. */
    const val START_ANGLE = 135f

    /** The dial sweep, degrees - the open 90° sits at the bottom. */
    const val SWEEP = 270f

    /** The dial's speed ceiling, km/h. */
    const val MAX_KMH = 160f

    /**
     * The dial's speed fraction, `0f..1f`, clamped at both ends - a negative
     * speed reads as no speed, and an over-max speed reads as a full dial
     * rather than rotating the needle past its stop. A non-positive maximum
     * reads as zero.
     */
    fun fraction(speedKmh: Float, maxKmh: Float = MAX_KMH): Float {
        // A zero maximum would make speed / max Infinity or NaN. NaN passes through coerceIn
        // unchanged, so the guard keeps the angle finite.
        if (maxKmh <= 0f) return 0f
        // For example, 80 of 160 km/h gives 0.5, putting the needle at 270°, the top. 200 km/h
        // clamps to 1, which is 405° and the same as 45°.
        return (speedKmh / maxKmh).coerceIn(0f, 1f)
    }

    /** The needle's angle on the dial, degrees - the sweep over the [fraction]. */
    fun needleAngleDegrees(speedKmh: Float, maxKmh: Float = MAX_KMH): Float =
        START_ANGLE + SWEEP * fraction(speedKmh, maxKmh)

    /** The numeric readout: the speed, floored at zero and rounded to whole km/h. */
    fun readingKmh(speedKmh: Float): Int = speedKmh.coerceAtLeast(0f).roundToInt()
}
