package gr.ixbera.qikstart.domain.compare

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The "you vs Google's car" verdict texts.
 *
 * `null` unless we have both a real trip time and a real Google estimate.
 */
object CarComparison {
    const val TITLE = "YOU VS GOOGLE'S CAR"

    /** What Google's number is actually a figure FOR. */
    const val CAVEAT = "a car, with live traffic, driving legally"

    /** The full caveat sentence. */
    const val CAVEAT_LINE = "Measured against Google's estimate for $CAVEAT."

    /** Interval at which the live estimate is refreshed, in milliseconds. */
    const val LIVE_REFRESH_MS = 60_000L

    const val FROZEN_NOTE = "Google's car estimate is frozen when you press START."

    fun of(youSeconds: Long?, googleSeconds: Int?): CarResult? {
        // Rejecting zero also keeps percentText from dividing by a zero googleSeconds.
        if (youSeconds == null || googleSeconds == null || googleSeconds <= 0 || youSeconds <= 0) return null
        return CarResult(youSeconds = youSeconds, googleSeconds = googleSeconds)
    }

    /** "+105 min" when we were slower, "-90 min" when we beat the car. Always whole minutes. */
    fun deltaText(result: CarResult): String {
        // Because of the floor in minutesRounded, a 10-second lead still prints "-1 min". Only an
        // exact tie prints "0 min".
        val minutes = minutesRounded(abs(result.deltaSeconds))
        return when {
            result.deltaSeconds < 0 -> "-$minutes min"
            result.deltaSeconds > 0 -> "+$minutes min"
            else -> "0 min"
        }
    }

    fun percentText(result: CarResult): String {
        // Relative to Google's time, and positive means quicker. For example, you at 6000 s
        // against Google at 7600 s gives 1600 / 7600 = 21%.
        val pct = ((result.googleSeconds - result.youSeconds).toDouble() / result.googleSeconds * 100.0).roundToInt()
        return when {
            pct == 0 && result.deltaSeconds == 0L -> "level"
            // Never print a flat "0%" for a race we won or lost by a minute or two.
            pct == 0 && result.deltaSeconds < 0L -> "less than 1% quicker"
            pct == 0 -> "less than 1% slower"
            pct > 0 -> "$pct% quicker"
            else -> "${abs(pct)}% slower"
        }
    }

    /** "You - 122 min | Google - 125 min". Minutes, rounded to nearest. */
    fun durationsText(result: CarResult): String {
        val you = minutesRounded(result.youSeconds)
        val google = minutesRounded(result.googleSeconds.toLong())
        return "You - $you min | Google - $google min"
    }

    /**
     * Rounds half up and floors at 1. So 89 s gives 1, 90 s gives 2, and 10 s gives 1, never 0.
     */
    fun minutesRounded(seconds: Long): Long = ((seconds + 30) / 60).coerceAtLeast(1)

    /** Compact, single-line summary. Ex: "-90 min · 21% quicker". */
    fun summaryLine(result: CarResult): String = "${deltaText(result)} · ${percentText(result)}"
}
