package gr.ixbera.qikstart.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One maintenance visit: when it happened, at which odometer reading, where, and the total cost.
 * Both [garage] and [cost] are optional. [ServiceRecordEntity] rows belonging to the visit refer
 * to it through their sessionId.
 */
@Entity(
    tableName = "service_sessions",
    foreignKeys = [
        ForeignKey(entity = VehicleEntity::class, parentColumns = ["id"], childColumns = ["vehicleId"],
            onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("vehicleId"), Index("atEpochMs")],
)
/**
 * atEpochMs is when the visit happened and createdAtEpochMs is when the row was written, so the
 * two can differ. Unlike a record, a session always has an odometer reading.
 */
data class ServiceSessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vehicleId: Long,
    val atEpochMs: Long,
    val odometerKm: Double,
    val garage: String? = null,      // optional free text
    val cost: Double? = null,        // optional total cost of the visit
    val note: String? = null,
    val createdAtEpochMs: Long,      // time the session row was recorded
)
