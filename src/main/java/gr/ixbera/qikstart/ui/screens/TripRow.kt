/*
 * Holds a trip's summary: start time, distance, duration, stop count, speeds.
 */
package gr.ixbera.qikstart.ui.screens

data class TripRow(
    val id: Long,
    val startedAtEpochMs: Long,
    val distanceMetres: Double,
    val totalSeconds: Long,
    val stopCount: Int,
    val avgSpeedKmh: Double,
    val maxSpeedKmh: Double,
)
