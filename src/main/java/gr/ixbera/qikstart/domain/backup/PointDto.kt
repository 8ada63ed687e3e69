/*
 * Serializable timestamped latitude/longitude sample; speed in metres per second decodes as zero
 * when absent.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class PointDto(
    val at: Long,
    val lat: Double,
    val lon: Double,
    val speedMps: Float = 0f,
)
