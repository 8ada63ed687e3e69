package gr.ixbera.qikstart.domain.tracking

import gr.ixbera.qikstart.domain.recording.Geo

/**
 * Finds and describes the stretches of a ride where the GPS went quiet.
 *
 * Across a gap there are only two endpoints and a straight line between them, which is a guess
 * about the road, not a measurement of it.
 */
object TrackGaps {

    /**
     * Gaps between consecutive points no longer than this are not flagged.
     */
    const val THRESHOLD_MS: Long = 30_000L

    fun of(points: List<TrackPoint>, thresholdMs: Long = THRESHOLD_MS): List<TrackGap> {
        // Points with a non-positive time are dropped before pairing, so their neighbours are
        // compared directly.
        val usable = points.filter { it.atEpochMs > 0 }
        if (usable.size < 2) return emptyList()

        val result = mutableListOf<TrackGap>()
        // Assumes time order: an out-of-order pair gives a negative gap, which is never flagged.
        for (i in 1 until usable.size) {
            val before = usable[i - 1]
            val after = usable[i]
            val gap = after.atEpochMs - before.atEpochMs
            // Strictly greater: points exactly 30,000 ms apart are not a gap, but 30,001 ms apart
            // are.
            if (gap > thresholdMs) {
                result.add(
                    TrackGap(
                        startedAtMs = before.atEpochMs,
                        endedAtMs = after.atEpochMs,
                        fromLatitude = before.latitude,
                        fromLongitude = before.longitude,
                        toLatitude = after.latitude,
                        toLongitude = after.longitude,
                        straightLineMetres =
                            Geo.distanceMetres(before.latitude, before.longitude, after.latitude, after.longitude),
                    ),
                )
            }
        }
        return result
    }

    fun totalMs(gaps: List<TrackGap>): Long = gaps.sumOf { it.durationMs }

    /**
     * Short duration text: seconds, whole minutes, minutes and seconds, or hours and minutes.
     */
    fun formatDuration(seconds: Long): String = when {
        seconds < 60 -> "${seconds}s"
        // Whole minutes drop the seconds, so 120 gives "2m" rather than "2m 0s".
        seconds < 3_600 && seconds % 60 == 0L -> "${seconds / 60}m"
        seconds < 3_600 -> "${seconds / 60}m ${seconds % 60}s"
        else -> "${seconds / 3_600}h ${(seconds % 3_600) / 60}m"
    }

    /** `"No GPS 2m 14s"`. */
    fun label(gap: TrackGap): String = "No GPS ${formatDuration(gap.durationSeconds)}"

    /** `"2m 14s and 1m 2s"` — a joined list of every gap's duration. */
    fun durationsPhrase(gaps: List<TrackGap>): String {
        val parts = gaps.map { formatDuration(it.durationSeconds) }
        return when (parts.size) {
            0 -> ""
            1 -> parts[0]
            2 -> "${parts[0]} and ${parts[1]}"
            else -> "${parts.dropLast(1).joinToString(", ")} and ${parts.last()}"
        }
    }

    /** `"2 gaps · 2m 14s and 1m 2s"`, or `null` when there were none. */
    fun summary(gaps: List<TrackGap>): String? {
        if (gaps.isEmpty()) return null
        val noun = if (gaps.size == 1) "gap" else "gaps"
        return "${gaps.size} $noun · ${durationsPhrase(gaps)}"
    }

    /**
     * The caveat for an average that includes gap time: it is an estimate across that time
     * rather than a measurement during it. `null` when there were no gaps.
     */
    fun averageCaveat(gaps: List<TrackGap>): String? {
        if (gaps.isEmpty()) return null
        // Summed in milliseconds and truncated once, so two 1,500 ms gaps read "3s", not "2s".
        return "The average counts ${formatDuration(totalMs(gaps) / 1_000)} of this ride the GPS " +
            "never saw. That time is real, but the distance across it is a straight line between " +
            "the two fixes either side — so the average is an estimate, and no speed inside a gap " +
            "was measured."
    }
}
