package gr.ixbera.qikstart.domain.indicator

/**
 * A snapshot of the device's audio state, reduced to the few flags the indicator cares about.
 */
data class AudioConditions(
    /** A call is in progress. */
    val callInProgress: Boolean = false,
    /** Another app is currently playing audio. */
    val musicStreamActive: Boolean = false,
    /** The phone is in total silence. */
    val totalSilence: Boolean = false,
    /** The media stream is muted. */
    val musicStreamMuted: Boolean = false,
) {
    /**
     * True when the indicator must stay silent. Any one of the conditions is enough on its own.
     */
    val shouldStaySilent: Boolean
        get() = reason != null

    /** Human-readable reason the indicator must stay silent, or null if audio may be emitted. */
    val reason: String?
        get() = when {
            // Branch order decides which reason is reported when several flags hold: a call
            // outranks total silence, then muting, then other playback. Any single flag still
            // makes shouldStaySilent true.
            callInProgress -> "a call is in progress"
            totalSilence -> "the phone is in total silence"
            musicStreamMuted -> "the media stream is muted"
            musicStreamActive -> "another app is playing audio"
            else -> null
        }
}
