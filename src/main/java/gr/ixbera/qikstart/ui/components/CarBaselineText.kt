package gr.ixbera.qikstart.ui.components

import gr.ixbera.qikstart.domain.compare.CarComparison

/**
 * Wording for the car-time indicator.
 */
object CarBaselineText {

    /** Status line while the car time is pending. */
    const val ASKING = "Getting car time…"

    /** Status line when there is no car time for this ride. */
    const val FAILED = "No car time for this ride"

    /** "Car time locked · 38 min". */
    fun frozen(seconds: Int): String = "Car time locked · ${CarComparison.minutesRounded(seconds.toLong())} min"
}
