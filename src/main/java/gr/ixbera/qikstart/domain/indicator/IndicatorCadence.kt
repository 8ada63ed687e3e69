package gr.ixbera.qikstart.domain.indicator

/**
 * The steady cadence of the indicator: a short blip on a stable beat of one tick.
 */
object IndicatorCadence {
    /** Period of one cadence step, in milliseconds. */
    const val TICK_MS = 1_000L

    /** Duration of a single quiet blip, in milliseconds. */
    const val BLIP_MS = 70L

    /** The minimum quiet gap between two blips, in milliseconds. */
    const val MIN_QUIET_GAP_MS = 250L

    /**
     * Delay from [nowMs] to the next boundary of period [tickMs], at least 1 ms.
     * A non-positive [tickMs] falls back to [TICK_MS].
     */
    fun delayToNextTick(nowMs: Long, tickMs: Long = TICK_MS): Long {
        // Math.floorMod throws ArithmeticException for a zero divisor, so this guard must come
        // first.
        if (tickMs <= 0L) return TICK_MS
        // floorMod keeps phase within 0 until tickMs, even for negative nowMs. Example: nowMs
        // 2_300, tickMs 1_000 gives phase 300 and delay 700.
        val phase = Math.floorMod(nowMs, tickMs)
        return (tickMs - phase).coerceAtLeast(1L)
    }

    /**
     * The two-note alternation index for a given emission [sequence]: 0 for even steps,
     * 1 for odd steps.
     */
    fun noteFor(sequence: Long): Int = Math.floorMod(sequence, 2L).toInt()
}
