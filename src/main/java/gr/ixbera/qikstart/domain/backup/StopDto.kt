/*
 * Serializable backup record of a stop; lat, lon and label default to null, so input may omit
 * them.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class StopDto(
    val at: Long,
    val durationSeconds: Long,
    val lat: Double? = null,
    val lon: Double? = null,
    val label: String? = null,
)
