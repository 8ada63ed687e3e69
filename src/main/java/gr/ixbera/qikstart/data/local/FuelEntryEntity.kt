package gr.ixbera.qikstart.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One refill at the pump.
 */
@Entity(
    tableName = "fuel_entries",
    indices = [Index("vehicle_id"), Index("filled_at")],
)
/**
 * totalCost is stored as paid, so it need not equal litres × pricePerLitre. An id of 0 lets Room
 * assign one on insert.
 */
data class FuelEntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "vehicle_id") val vehicleId: Long,
    /** When the tank was filled. */
    @ColumnInfo(name = "filled_at") val filledAtEpochMs: Long,
    /** Odometer reading at the pump. */
    @ColumnInfo(name = "odometer_km") val odometerKm: Double,
    /** Litres filled. */
    val litres: Double,
    /** Price per litre as charged. */
    @ColumnInfo(name = "price_per_litre") val pricePerLitre: Double,
    /** What was actually paid for this fill. */
    @ColumnInfo(name = "total_cost") val totalCost: Double,
    /** Whether the tank was filled completely. */
    @ColumnInfo(name = "is_full_tank") val isFullTank: Boolean = true,
    val station: String? = null,
    val note: String? = null,
)
