/*
 * Room access to the fuel_entries table. It offers a live Flow of all fills, newest first by
 * filled_at, and one-shot reads of every fill and the latest fill. Writes cover insert, upsert,
 * delete and wipe-all.
 */
package gr.ixbera.qikstart.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FuelDao {

    @Query("SELECT * FROM fuel_entries ORDER BY filled_at DESC")
    fun observeAll(): Flow<List<FuelEntryEntity>>

    /**
     * Oldest first, the opposite of observeAll, and read once rather than observed.
     */
    @Query("SELECT * FROM fuel_entries ORDER BY filled_at ASC")
    suspend fun allOnce(): List<FuelEntryEntity>

    /** The most recent fill. */
    @Query("SELECT * FROM fuel_entries ORDER BY filled_at DESC LIMIT 1")
    suspend fun latest(): FuelEntryEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entry: FuelEntryEntity): Long

    /** Inserts the entry, replacing one with the same id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: FuelEntryEntity): Long

    @Delete
    suspend fun delete(entry: FuelEntryEntity)

    @Query("DELETE FROM fuel_entries")
    suspend fun deleteAll()
}
