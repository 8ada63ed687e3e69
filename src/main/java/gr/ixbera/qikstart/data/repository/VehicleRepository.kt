package gr.ixbera.qikstart.data.repository

import gr.ixbera.qikstart.data.local.VehicleDao
import gr.ixbera.qikstart.data.local.VehicleEntity
import kotlinx.coroutines.flow.Flow

/**
 * The vehicles — one per motorcycle.
 */
class VehicleRepository(private val vehicles: VehicleDao) {
    fun observeAll(): Flow<List<VehicleEntity>> = vehicles.observeAll()

    /** The first stored vehicle, or null — never a row we invent. */
    suspend fun active(): VehicleEntity? = vehicles.first()

    suspend fun byId(id: Long): VehicleEntity? = vehicles.byId(id)

    suspend fun upsert(vehicle: VehicleEntity): Long = vehicles.upsert(vehicle)

    /**
     * The first stored vehicle, creating a placeholder on first need. If the new row can't be read
     * back, an unsaved placeholder is returned.
     */
    suspend fun ensureActiveVehicle(): VehicleEntity {
        var vehicle = vehicles.first()
        // Inserts only when no vehicle is stored, so repeated calls don't add duplicates.
        if (vehicle == null) {
            // The id upsert returns is used to read the new row back.
            val id = vehicles.upsert(VehicleEntity(name = "My motorcycle"))
            vehicle = vehicles.byId(id)
        }
        return vehicle ?: VehicleEntity(name = "My motorcycle")
    }
}
