package gr.ixbera.qikstart.domain.instrument

import kotlin.math.abs

/**
 * The pure mapping from lean to gauge geometry: the arc grows from
 * [START_ANGLE] = 270°, the widget's top, out to one side as the lean
 * grows, and its length follows the fraction of [MAX_LEAN] reached, clamped.
 *
 * Holding this as plain Kotlin - no Compose types - keeps the mapping
 * testable on its own, the way [GaugeScale] holds the speed gauge.
 */
object LeanIndicator {
    /** The dial start angle, degrees - the top of the widget, where leaning grows from. */
    const val START_ANGLE = 270f

    /** The lean that fills the arc outright, degrees. */
    const val MAX_LEAN = 30f

    /** The sweep at no lean, degrees. */
    const val MIN_SWEEP_DEGREES = 20f

    /** The sweep at [MAX_LEAN], degrees. */
    const val MAX_SWEEP_DEGREES = 90f

    /** The lean, either way, from which the indicator counts as leaning, degrees. */
    const val VISIBLE_FROM = 2f

    /** The alpha while the lean is flat. */
    const val RESTING_ALPHA = 0.35f

    /** The fraction of [MAX_LEAN] a lean reaches, `0f..1f`, clamped - either side reads the same, and an over-lean reads as a full dial. */
    fun fraction(leanDegrees: Float): Float = (abs(leanDegrees) / MAX_LEAN).coerceIn(0f, 1f)

    /** The arc's sweep for the [leanDegrees] - [MIN_SWEEP_DEGREES] at no lean growing to [MAX_SWEEP_DEGREES], the same either side. */
    fun sweepDegrees(leanDegrees: Float): Float =
        MIN_SWEEP_DEGREES + fraction(leanDegrees) * (MAX_SWEEP_DEGREES - MIN_SWEEP_DEGREES)

    /** Whether the lean has reached [VISIBLE_FROM] either way. */
    fun isLeaning(leanDegrees: Float): Boolean = abs(leanDegrees) >= VISIBLE_FROM

    /** The dial's alpha - full while leaning, [RESTING_ALPHA] while flat. */
    fun alpha(leanDegrees: Float): Float = if (isLeaning(leanDegrees)) 1f else RESTING_ALPHA

    /**
     * The arc's start angle: while leaning, [START_ANGLE] itself, so the arc
     * grows from the top; while flat, the arc sits centred about the top.
     */
    fun startAngle(leanDegrees: Float): Float =
        if (isLeaning(leanDegrees)) START_ANGLE else START_ANGLE - sweepDegrees(leanDegrees) / 2f

    /** The direction an arc draws from its start angle: leaning left sweeps counter-clockwise (-1), anything else clockwise (1). */
    fun drawDirection(leanDegrees: Float): Int =
        if (leanDegrees <= -VISIBLE_FROM) -1 else 1
}
