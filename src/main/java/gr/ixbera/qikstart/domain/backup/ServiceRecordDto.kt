/*
 * Holds one service entry in backup form, where only atEpochMs must be given.
 */
package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent when decoding.
 */
@Serializable
data class ServiceRecordDto(
    val itemIndex: Int? = null,
    val atEpochMs: Long,
    val odometerKm: Double? = null,
    val cost: Double? = null,
    val note: String? = null,
    val sessionIndex: Int? = null
)
