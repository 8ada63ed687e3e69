package gr.ixbera.qikstart.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A stop made during a trip. Cascades with its trip. */
@Entity(
    tableName = "trip_stops",
    foreignKeys = [ForeignKey(
        entity = TripEntity::class, parentColumns = ["id"], childColumns = ["tripId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("tripId")],
)
data class TripStopEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tripId: Long,
    val startedAtEpochMs: Long,
    val durationSeconds: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val label: String? = null,
)
