package gr.ixbera.qikstart.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A service item template per vehicle, with optional km and day intervals (e.g. "Oil change" every 5000km / 12 months). */
@Entity(
    tableName = "service_items",
    foreignKeys = [ForeignKey(
        entity = VehicleEntity::class, parentColumns = ["id"], childColumns = ["vehicleId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("vehicleId")],
)
/**
 * Deleting the vehicle deletes its items. Through the service_records foreign key, deleting an
 * item also deletes every record that points to it.
 */
data class ServiceItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vehicleId: Long,
    val name: String,
    val intervalKm: Int? = null,
    val intervalDays: Int? = null,
    val sortOrder: Int = 0,
)
