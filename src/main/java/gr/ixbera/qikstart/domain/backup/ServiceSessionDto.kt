/*
 * Kotlinx-serializable record of one service event at an odometer reading; defaulted fields may be
 * absent when decoding.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class ServiceSessionDto(
    val atEpochMs: Long,
    val odometerKm: Double,
    val garage: String? = null,
    val cost: Double? = null,
    val note: String? = null,
    val createdAtEpochMs: Long = 0L,
)
