package gr.ixbera.qikstart.domain.scoring

/**
 * The score a running ride shows: the number, whether that number can still
 * move, and the note explaining it.
 */
data class LiveScore(
    /** The score so far, or null when there is nothing to score yet. */
    val points: Int?,
    val provisional: Boolean,
    val note: String,
)
