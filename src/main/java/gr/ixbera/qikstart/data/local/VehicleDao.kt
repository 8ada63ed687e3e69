/*
 * Room data access for the vehicles table, offering a live Flow of active vehicles plus suspend
 * lookups, counts and writes.
 */
package gr.ixbera.qikstart.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VehicleDao {

    @Query("SELECT * FROM vehicles WHERE isActive = 1 ORDER BY id")
    fun observeAll(): Flow<List<VehicleEntity>>

    /**
     * Unlike the other reads, this lookup does not filter on isActive, so inactive vehicles are
     * returned too.
     */
    @Query("SELECT * FROM vehicles WHERE id = :id")
    suspend fun byId(id: Long): VehicleEntity?

    @Query("SELECT COUNT(*) FROM vehicles WHERE isActive = 1")
    suspend fun count(): Int

    @Query("SELECT * FROM vehicles WHERE isActive = 1 ORDER BY id LIMIT 1")
    suspend fun first(): VehicleEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(vehicle: VehicleEntity): Long

    @Delete
    suspend fun delete(vehicle: VehicleEntity)

    /**
     * Removes every row, active or inactive.
     */
    @Query("DELETE FROM vehicles")
    suspend fun deleteAll()
}
