package gr.ixbera.qikstart.domain.share

/**
 * How often a sharing rider puts a fix on the room.
 */
enum class PublishCadence(val seconds: Int) {
    /** One fix every fifteen seconds. */
    NORMAL(15),

    /** One fix every five seconds. */
    FAST(5),
    ;

    /**
     * The multiply is done in Long. NORMAL gives 15_000 ms.
     */
    val intervalMs: Long get() = seconds * 1_000L

    val label: String get() = "Every $seconds seconds"

    companion object {
        /**
         * fromSeconds falls back to this for null or any unmatched value; for example, 10 gives
         * NORMAL.
         */
        val DEFAULT: PublishCadence = NORMAL

        /** The cadence with these [seconds], or [DEFAULT] when none matches. */
        fun fromSeconds(seconds: Int?): PublishCadence =
            entries.firstOrNull { it.seconds == seconds } ?: DEFAULT

        fun of(fast: Boolean): PublishCadence = if (fast) FAST else NORMAL
    }
}
