package gr.ixbera.qikstart.domain.insights

/** Personal bests across all history. */
data class Records(
    val longestRideMetres: Double = 0.0,
    val longestRideId: Long? = null,
    val fastestRideMaxKmh: Double = 0.0,
    val fastestRideId: Long? = null,
    val mostStops: Int = 0,
)
