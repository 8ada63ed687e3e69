package gr.ixbera.qikstart.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A single odometer reading for a vehicle. One reading per row.
 */
@Entity(
    tableName = "odometer_readings",
    foreignKeys = [ForeignKey(
        entity = VehicleEntity::class, parentColumns = ["id"], childColumns = ["vehicleId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("vehicleId"), Index("atEpochMs")],
)
/**
 * Room generates the id when it is left at 0. Indexes back lookups by vehicleId and range or order
 * queries on atEpochMs.
 */
data class OdometerReadingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vehicleId: Long,
    /** When the reading was taken. */
    val atEpochMs: Long,
    /** Odometer reading in kilometres. */
    val readingKm: Double,
)
