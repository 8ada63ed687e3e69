package gr.ixbera.qikstart.domain.share

/**
 * One rider as the viewer sees them, on their last fix.
 */
data class GroupRider(
    val riderId: String,
    /** The name as shared, or `null` when none was given. */
    val name: String?,
    val latitude: Double,
    val longitude: Double,
    /** When the fix was recorded, in epoch milliseconds. */
    val atMs: Long,
)
