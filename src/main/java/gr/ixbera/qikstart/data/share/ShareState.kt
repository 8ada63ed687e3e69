package gr.ixbera.qikstart.data.share

/** Where the group ride stands, as [ShareRepository] publishes it. */
sealed interface ShareState {
    /** No group ride. */
    data object Off : ShareState

    /** Sharing: this device holds the room's capability. [joined] is true for a ride joined by code. */
    data class Live(
        val roomId: String,
        val viewerUrl: String,
        val capabilityStoredAtMs: Long,
        val retentionHours: Int,
        val code: String?,
        val joined: Boolean,
    ) : ShareState

    /** The ride is over; its viewer link stays up until [diesAtMs]. */
    data class Ended(val viewerUrl: String, val diesAtMs: Long, val retentionHours: Int) : ShareState
}
