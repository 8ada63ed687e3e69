package gr.ixbera.qikstart.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One ride. An open trip is one still recording (or left open by an earlier run). */
@Entity(tableName = "trips")
data class TripEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vehicleId: Long,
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
)
