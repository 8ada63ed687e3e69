package gr.ixbera.qikstart.ui.screens

/**
 * The reason line shown when a ride has no car time comparison: Google was
 * not reachable when the ride started, or the ride never arrived at its
 * destination. Null when there is no destination, or when both sides are
 * present.
 */
object NoComparison {
    const val NO_GOOGLE_TIME =
        "Google was not reachable when this ride started, so there is no car " +
            "time to compare against."

    /**
     * The checks run in order, so a missing destination hides the other two reasons.
     */
    fun line(destName: String?, googleSec: Int?, arrivedElapsedSeconds: Long?): String? {
        if (destName.isNullOrBlank()) return null
        if (googleSec == null) return NO_GOOGLE_TIME
        // For example, destName "Home" gives "This ride never came within 75 m of Home, so there
        // is no arrival time."
        if (arrivedElapsedSeconds == null) return NO_ARRIVAL_PREFIX + destName + ", so there is no arrival time."
        return null
    }

    const val NO_ARRIVAL_PREFIX = "This ride never came within 75 m of "
}
