package gr.ixbera.qikstart.domain.recording

/**
 * Ended carries both the detection time and the earlier last-movement time.
 */
sealed interface AutoEndDecision {
    data class Continue(val state: AutoEndState) : AutoEndDecision
    data class Ended(
        val state: AutoEndState,
        val endedAtMs: Long,
        /** Last time movement was observed, used to back-date the end timestamp. */
        val backDatedEndMs: Long,
    ) : AutoEndDecision
}
