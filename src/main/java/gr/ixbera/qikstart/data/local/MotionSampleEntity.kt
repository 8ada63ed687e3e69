package gr.ixbera.qikstart.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A snapshot of the phone's accelerometer and gyroscope for a trip, kept as
 * per-axis min/max/mean summaries.
 *
 * ### Privacy
 * Stores summary numbers only, plus a [tripId] link.
 */
@Entity(
    tableName = "motion_samples",
    foreignKeys = [ForeignKey(
        entity = TripEntity::class, parentColumns = ["id"], childColumns = ["tripId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("tripId"), Index(value = ["tripId", "atEpochMs"])],
)
/**
 * Room assigns the id on insert when it is left at 0. The tripId index lets lookups by trip avoid
 * a full table scan. Samples are deleted with their trip. Accelerometer and gyroscope summaries each have their own sample count.
 */
data class MotionSampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tripId: Long,
    val atEpochMs: Long,
    val sampleCount: Int,
    val gyroSampleCount: Int,
    val accelXMin: Float,  val accelXMax: Float,  val accelXMean: Float,
    val accelYMin: Float,  val accelYMax: Float,  val accelYMean: Float,
    val accelZMin: Float,  val accelZMax: Float,  val accelZMean: Float,
    val gyroXMin: Float,   val gyroXMax: Float,   val gyroXMean: Float,
    val gyroYMin: Float,   val gyroYMax: Float,   val gyroYMean: Float,
    val gyroZMin: Float,   val gyroZMax: Float,   val gyroZMean: Float,
)
