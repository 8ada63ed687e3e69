package gr.ixbera.qikstart.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A record that an item was serviced: one item done on one date, optionally at an odometer reading.
 *
 * Records from one maintenance visit share [sessionId] (see [ServiceSessionEntity]). A null
 * sessionId means a standalone entry that is not part of a grouped visit.
 */
@Entity(
    tableName = "service_records",
    foreignKeys = [
        ForeignKey(entity = VehicleEntity::class, parentColumns = ["id"], childColumns = ["vehicleId"],
            onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = ServiceItemEntity::class, parentColumns = ["id"], childColumns = ["itemId"],
            onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = ServiceSessionEntity::class, parentColumns = ["id"], childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("vehicleId"), Index("itemId"), Index("atEpochMs"), Index("sessionId")],
)
/**
 * Records are deleted along with their vehicle, their item or their session. A null itemId or
 * sessionId is not checked against its table.
 */
data class ServiceRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vehicleId: Long,
    val itemId: Long? = null,        // null for entries without a service item
    val atEpochMs: Long,
    val odometerKm: Double? = null,
    val cost: Double? = null,
    val note: String? = null,        // optional free text
    val sessionId: Long? = null,     // owning visit; null = not part of a grouped visit
)
