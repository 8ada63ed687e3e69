/*
 * Serializable backup record pairing an epoch-millisecond timestamp with an odometer reading in
 * kilometres.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

@Serializable
data class OdometerReadingDto(
    val atEpochMs: Long,
    val readingKm: Double,
)
