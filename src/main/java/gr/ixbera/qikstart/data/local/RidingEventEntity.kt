package gr.ixbera.qikstart.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A hard-riding event (e.g. a hard brake or a hard corner) recorded on a trip.
 * Cascades with its trip.
 */
@Entity(
    tableName = "riding_events",
    foreignKeys = [
        ForeignKey(
            entity = TripEntity::class,
            parentColumns = ["id"],
            childColumns = ["tripId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("tripId"), Index(value = ["tripId", "atEpochMs"])],
)
/**
 * Deleting a trip deletes its events. The (tripId, atEpochMs) index serves one trip's events in
 * time order. latitude and longitude are nullable, so an event may carry no position.
 */
data class RidingEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tripId: Long,
    val kind: String,
    val atEpochMs: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val magnitude: Double = 0.0,
    val unit: String = "",
)
