/*
 * Serializable motion record holding a timestamp, two sample counts and a list of float values.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class MotionDto(
    val at: Long,
    val samples: Int,
    val gyroSamples: Int,
    val v: List<Float>,
)
