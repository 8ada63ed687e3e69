package gr.ixbera.qikstart.domain.share

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * When a published track stops being available after the run ends.
 */
object ShareRetention {

    /** The retention window used by default, in hours. */
    const val DEFAULT_HOURS = 12

    /**
     * Long, so the Int hours multiply in Long without overflowing Int. 12 h adds 43_200_000 ms to
     * the end time. Negative hours are clamped to zero before the multiply.
     */
    private const val HOUR_MS = 3_600_000L

    /**
     * When a share that ended at [endedAtMs] stops being available; negative hours count as zero.
     */
    fun diesAt(endedAtMs: Long, retentionHours: Int): Long =
        endedAtMs + retentionHours.coerceAtLeast(0) * HOUR_MS

    /**
     * Renders [epochMs] as `HH:mm` in [zone].
     */
    fun clock(epochMs: Long, zone: ZoneId): String = DateTimeFormatter.ofPattern("HH:mm")
        .withZone(zone)
        .format(Instant.ofEpochMilli(epochMs))

    /**
     * The "stays up" text: the exact time when [diesAtMs] is known, otherwise the window in hours.
     */
    fun untilText(diesAtMs: Long?, retentionHours: Int, zone: ZoneId): String = if (diesAtMs != null) {
        "stays up until ${clock(epochMs = diesAtMs, zone = zone)}"
    } else {
        "stays up for ${retentionHours.coerceAtLeast(0)} h after you stop"
    }
}
