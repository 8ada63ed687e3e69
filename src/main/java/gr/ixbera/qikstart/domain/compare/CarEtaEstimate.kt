package gr.ixbera.qikstart.domain.compare

/**
 * A car duration estimate, plus the time at which it was queried.
 */
data class CarEtaEstimate(
    /** Estimated travel time in seconds. */
    val seconds: Int,
    val meters: Int? = null,
    /** When the estimate was queried, in milliseconds. */
    val queriedAtMs: Long,
)
