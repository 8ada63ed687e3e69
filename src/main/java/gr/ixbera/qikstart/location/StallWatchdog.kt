package gr.ixbera.qikstart.location

/**
 * Guards against a stalled location stream: fires [onStall] when nothing has
 * arrived for [timeoutMs].
 *
 * Clock and sleep are injected.
 */
class StallWatchdog(
    private val timeoutMs: Long,
    private val checkEveryMs: Long,
    private val nowMs: () -> Long,
    private val sleep: suspend (Long) -> Unit,
    private val onStall: () -> Unit,
) {
    /**
     * The clock starts at construction, so a stream that never delivers still stalls after
     * timeoutMs.
     */
    private var lastAliveAtMs: Long = nowMs()

    /** A fix arrived — the stream is healthy. */
    fun alive() {
        lastAliveAtMs = nowMs()
    }

    /** How long the stream has been silent, in ms. */
    val silenceMs: Long get() = nowMs() - lastAliveAtMs

    var reRequests: Int = 0
        private set

    /**
     * Runs until [keepRunning] returns false: checks the silence clock every
     * [checkEveryMs]; on stall, fires [onStall] and starts a fresh silence
     * clock.
     */
    suspend fun run(keepRunning: () -> Boolean = { true }) {
        while (keepRunning()) {
            sleep(checkEveryMs)
            // Silence is only sampled every checkEveryMs. With 20 000 and 1 000, a stall is caught
            // after 20 to 21 s of silence.
            if (silenceMs >= timeoutMs) {
                reRequests++
                onStall()
                // Resetting here gives one onStall per timeout window, not one on every later
                // check.
                lastAliveAtMs = nowMs()
            }
        }
    }

    companion object {
        const val STALL_TIMEOUT_MS = 20_000L
        const val CHECK_EVERY_MS = 1_000L
    }
}
