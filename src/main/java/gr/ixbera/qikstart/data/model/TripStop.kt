/*
 * Serializable record of one stop: its start time in epoch milliseconds, its duration in seconds,
 * and optional place and label.
 */
package gr.ixbera.qikstart.data.model

import kotlinx.serialization.Serializable

/**
 * Coordinates and label default to null, so decoding accepts input without them.
 */
@Serializable
data class TripStop(
    val startedAtEpochMs: Long,
    val durationSeconds: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val label: String? = null
)
