package gr.ixbera.qikstart.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A garage entry. `isActive = false` marks a vehicle as inactive.
 */
@Entity(tableName = "vehicles")
data class VehicleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,              // "BMW S1000XR"
    val kind: String = "MOTORCYCLE",
    val make: String? = null,      // "BMW"
    val model: String? = null,     // "S1000XR"
    val year: Int? = null,
    val engineCc: Int? = null,     // displacement in cc
    val tankLitres: Double? = null,
    val odometerStartKm: Double? = null,
    val tyreFront: String? = null, // "120/70 ZR17"
    val tyreRear: String? = null,  // "190/55 ZR17"
    val serviceIntervalKm: Int? = null,
    val isActive: Boolean = true,
)
