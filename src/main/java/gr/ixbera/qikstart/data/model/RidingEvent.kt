package gr.ixbera.qikstart.data.model

import kotlinx.serialization.Serializable

/**
 * A single notable riding event. [magnitude] is the raw measured value in
 * [unit]. [latitude] / [longitude] are null when unavailable.
 */
@Serializable
data class RidingEvent(
    val kind: RidingEventKind,
    val atEpochMs: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val magnitude: Double = 0.0,
    /** Unit of [magnitude]. */
    val unit: String = "",
)
