package gr.ixbera.qikstart.domain.tracking

/**
 * A stretch of a ride where the GPS said nothing.
 */
data class TrackGap(
    val startedAtMs: Long,
    val endedAtMs: Long,
    /** Where the GPS last knew before going quiet. */
    val fromLatitude: Double,
    val fromLongitude: Double,
    /** Where it next knew afterward. */
    val toLatitude: Double,
    val toLongitude: Double,
    /** A straight line — a crow flying over the gap, not what the ground did. */
    val straightLineMetres: Double,
) {
    /**
     * Positive for gaps from TrackGaps.of, which only builds one when the later point is over the
     * threshold ahead.
     */
    val durationMs: Long get() = endedAtMs - startedAtMs
    /**
     * Truncates: 134,999 ms gives 134 s, shown as "2m 14s".
     */
    val durationSeconds: Long get() = durationMs / 1_000L
}
