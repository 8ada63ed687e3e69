package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

/** A trip + all its child rows. */
@Serializable
data class TripDto(
    val id: Long = 0,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long? = null,
    val distanceMetres: Double = 0.0,
    val movingSeconds: Long = 0,
    val stoppedSeconds: Long = 0,
    val maxSpeedKmh: Double = 0.0,
    val avgSpeedKmh: Double = 0.0,
    val smoothnessScore: Int? = null,
    val pillionName: String? = null,
    val note: String? = null,
    val isOpen: Boolean = false,
    val googleSec: Int? = null,
    val googleQueriedAt: Long? = null,
    val arrivedAt: Long? = null,
    val arrivedElapsedSeconds: Long? = null,
    val destName: String? = null,
    val points: List<PointDto> = emptyList(),
    val stops: List<StopDto> = emptyList(),
    val events: List<EventDto> = emptyList(),
    val motion: List<MotionDto> = emptyList(),
)
