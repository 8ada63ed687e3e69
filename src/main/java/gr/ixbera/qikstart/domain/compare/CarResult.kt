package gr.ixbera.qikstart.domain.compare

/**
 * The "you vs the car" comparison: our measured time versus Google's
 * car-ETA estimate. Pure value — see CarComparison.
 */
data class CarResult(
    /** Our measured trip duration, in seconds. */
    val youSeconds: Long,
    /** Google's estimate for the same trip, in seconds. */
    val googleSeconds: Int,
    /** Optional destination label. */
    val destName: String? = null,
) {
    /**
     * How many seconds slower we were than the car estimate.
     * Negative means we beat it.
     */
    val deltaSeconds: Long get() = youSeconds - googleSeconds
}
