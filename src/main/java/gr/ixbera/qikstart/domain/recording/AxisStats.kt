/*
 * Minimum, maximum and mean for one axis, with an all-zero instance.
 */
package gr.ixbera.qikstart.domain.recording

import kotlin.math.abs

data class AxisStats(val min: Float, val max: Float, val mean: Float) {
    companion object {
        val ZERO = AxisStats(0f, 0f, 0f)

        /**
         * Returns the larger extreme by magnitude: min -3 and max 2 give 3.
         */
        fun of(axis: AxisStats): Float = maxOf(abs(axis.min), abs(axis.max))
    }
}
