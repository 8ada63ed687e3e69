package gr.ixbera.qikstart.domain.compare

/**
 * Paces the live car estimate shown while riding: refreshed at most once per [CarComparison.LIVE_REFRESH_MS].
 */
object LiveEta {
    /** Whether a new estimate is due at [nowMs], given the last one at [lastAtMs] (null: none yet this ride). */
    fun due(lastAtMs: Long?, nowMs: Long): Boolean =
        lastAtMs == null || nowMs - lastAtMs >= CarComparison.LIVE_REFRESH_MS
}
