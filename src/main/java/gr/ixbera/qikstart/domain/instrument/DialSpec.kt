package gr.ixbera.qikstart.domain.instrument

import kotlin.math.cos
import kotlin.math.sin

/**
 * The score dial's geometry in **device pixels** (`90f.dp.toPx()`-style
 * values): an immutable value with the derived layout quantities — the arc's
 * stroke and inset, the tick and needle geometry, the centre point and radius
 * — computed once from the diameter.
 *
 * The arc runs 270° from 135°, leaving a 90° gap at the bottom, with the hub
 * at the centre and the needle reaching `radius * 0.92`.
 *
 * Holding every derived number (stroke, inset, rect, tick and needle
 * endpoints, centre, radius) makes the instrument's layout a value rather
 * than arithmetic scattered through the drawing code. Pure Kotlin: Android
 * types stay at the call sites.
 *
 * Angles: degrees, Compose's sweep convention — 0° is 3 o'clock and angles
 * increase clockwise.
 */
data class DialSpec(
    /** The diameter, in pixels. */
    val diameter: Float,
    /** The arc stroke, pixels — [STROKE_FRACTION] of [diameter]. */
    val stroke: Float,
    /** The stroked-rect inset, pixels: half the stroke plus [INSET_GAP_FRACTION] of [diameter]. */
    val inset: Float,
    /** The stroked arc's bounding-rect size, pixels — [diameter] less both [inset]s. */
    val arcSize: Float,
    /**
     * The render radius, pixels — the base for the ticks' outer ends and the
     * needle's length: [diameter]/2 less [inset] less half [stroke].
     */
    val radius: Float,
    /** The dial's centre point, pixels. */
    val centre: DialPoint,
    /** The tick stroke, pixels — [TICK_STROKE_FRACTION] of [diameter]. */
    val tickStroke: Float,
    /** The needle stroke, pixels — [NEEDLE_STROKE_FRACTION] of [diameter]. */
    val needleStroke: Float,
    /** The hub dot's radius, pixels — [HUB_RADIUS_FRACTION] of [diameter]. */
    val hubRadius: Float,
) {
    /** The bounding rect's top-left corner, pixels — ([inset], [inset]). */
    val arcTopLeft: DialPoint
        get() = DialPoint(inset, inset)

    /** A [DialPoint] on the ring at [angleDegrees], [distance] pixels from the hub. */
    fun pointAt(angleDegrees: Double, distance: Float): DialPoint {
        // kotlin.math's cos and sin take radians. Because y grows downward on screen, adding sin
        // turns positive angles clockwise, so 135° lands lower-left of the hub.
        val radians = Math.toRadians(angleDegrees)
        return DialPoint(
            x = centre.x + cos(radians).toFloat() * distance,
            y = centre.y + sin(radians).toFloat() * distance,
        )
    }

    /**
     * The [index]-th of [tickCount] ticks' segment endpoints, inner end first.
     * The outer end sits 15% of a stroke past [radius]; a major tick is
     * [TICK_LONG_FRACTION] of [diameter] long, a minor one
     * [TICK_SHORT_FRACTION].
     */
    fun tick(index: Int, tickCount: Int, major: Boolean): Pair<DialPoint, DialPoint> {
        // On a 90px dial the radius is 35.55, the inner edge of the arc's stroke, and the stroke
        // is 6.75. The tick's outer end then sits at 35.55 + 1.0125 = 36.5625, just inside the
        // stroke's band.
        val outerEdge = radius + stroke * 0.15f // the tick's outer end, a little past the render radius
        // Ticks grow inward from the outer end: 6.75px for a major and 4.05px for a minor on a
        // 90px dial.
        val length = diameter * (if (major) TICK_LONG_FRACTION else TICK_SHORT_FRACTION)
        // Index 0 sits at 135° and index == tickCount at 405°, which is 45°, the arc's end.
        // Covering both ends takes tickCount + 1 ticks.
        val angle = (index.toFloat() / tickCount * 270f + 135f).toDouble()
        return pointAt(angle, outerEdge - length) to pointAt(angle, outerEdge)
    }

    /** The needle's tip at [angleDegrees] — [NEEDLE_LENGTH_FRACTION] of [radius] out. */
    fun needleTip(angleDegrees: Float): DialPoint =
        pointAt(angleDegrees.toDouble(), radius * NEEDLE_LENGTH_FRACTION)

    companion object {
        /** The arc stroke as a fraction of its diameter. */
        const val STROKE_FRACTION = 0.075f

        /** The gap added to the stroked-rect inset, as a fraction of the diameter. */
        const val INSET_GAP_FRACTION = 0.03f

        /** The tick count. */
        const val TICK_COUNT = 8

        /** A minor tick's length as a fraction of the diameter (0.045 → about 4dp on a 90dp dial). */
        const val TICK_SHORT_FRACTION = 0.045f

        /** A major tick's length as a fraction of the diameter. */
        const val TICK_LONG_FRACTION = 0.075f

        /** The tick stroke as a fraction of the diameter (0.01 → about 1dp on a 90dp dial). */
        const val TICK_STROKE_FRACTION = 0.01f

        /** The needle length as a fraction of the render radius (0.92). */
        const val NEEDLE_LENGTH_FRACTION = 0.92f

        /** The needle stroke as a fraction of the diameter. */
        const val NEEDLE_STROKE_FRACTION = 0.030f

        /** The hub dot's radius as a fraction of the diameter. */
        const val HUB_RADIUS_FRACTION = 0.04f

        /** The track's alpha. */
        const val TRACK_ALPHA = 0.22f

        /** The readout's offset, dp. */
        const val READOUT_OFFSET_DP = 16

        /** The points ceiling on the dial's scale — the score's whole 0..100 range. */
        const val SCORE_MAX = 100f

        /** The spec of a dial [diameter] pixels across. */
        fun of(diameter: Float): DialSpec {
            // Worked example for diameter 90: the stroke is 6.75 and the inset is 2.7 + 3.375 =
            // 6.075.
            val stroke = diameter * STROKE_FRACTION
            // The inset carries half the stroke because a stroke straddles its path. The stroke's
            // outer edge then stays 3% of the diameter clear of the bounds instead of being
            // clipped.
            val inset = diameter * INSET_GAP_FRACTION + stroke / 2f
            // For 90: arcSize is 77.85, and radius is 45 - 6.075 - 3.375 = 35.55, the stroke's
            // inner edge.
            return DialSpec(
                diameter = diameter,
                stroke = stroke,
                inset = inset,
                arcSize = diameter - 2 * inset,
                radius = diameter / 2f - inset - stroke / 2f,
                centre = DialPoint(diameter / 2f, diameter / 2f),
                tickStroke = diameter * TICK_STROKE_FRACTION,
                needleStroke = diameter * NEEDLE_STROKE_FRACTION,
                hubRadius = diameter * HUB_RADIUS_FRACTION,
            )
        }

        /**
         * The score fraction drawn on the track, `0f..1f` — the points over
         * [SCORE_MAX], clamped. No score draws an empty dial. It divides an Int by a Float, so 45
         * points gives 0.45, not integer zero. That puts the needle at 135 + 0.45 * 270 = 256.5°.
         */
        fun scoreFraction(points: Int?): Float =
            if (points != null) (points / SCORE_MAX).coerceIn(0f, 1f) else 0f

        /** The needle's angle for the [points] — 135° plus the fraction of the 270° sweep. */
        fun scoreAngle(points: Int?): Float = 135f + scoreFraction(points) * 270f
    }
}
