/*
 * Serializable record of an event with a kind and time; coordinates may be null, and magnitude and
 * unit fall back to defaults when omitted.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class EventDto(
    val kind: String,
    val at: Long,
    val lat: Double? = null,
    val lon: Double? = null,
    val magnitude: Double = 0.0,
    val unit: String = "",
)
