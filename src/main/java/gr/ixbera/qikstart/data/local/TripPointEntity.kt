package gr.ixbera.qikstart.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** One GPS sample of a trip's route (the table MIGRATION_1_2 creates). */
@Entity(
    tableName = "trip_points",
    foreignKeys = [ForeignKey(
        entity = TripEntity::class, parentColumns = ["id"], childColumns = ["tripId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("tripId"), Index(value = ["tripId", "atEpochMs"])],
)
data class TripPointEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tripId: Long,
    val atEpochMs: Long,
    val latitude: Double,
    val longitude: Double,
    val speedMps: Float,
)
