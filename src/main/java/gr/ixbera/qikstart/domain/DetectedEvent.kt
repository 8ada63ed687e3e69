/*
 * Holds one event: a kind label, epoch-millisecond time, and a magnitude with its unit string.
 */
package gr.ixbera.qikstart.domain

data class DetectedEvent(
    val kind: String,
    val atEpochMs: Long,
    val magnitude: Double,
    val unit: String,
)
