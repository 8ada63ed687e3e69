package gr.ixbera.qikstart.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Access to the stored motion samples.
 */
@Dao
interface MotionSampleDao {

    /**
     * Returns the new row id.
     */
    @Insert
    suspend fun insert(row: MotionSampleEntity): Long

    /** Every row, oldest first. */
    @Query("SELECT * FROM motion_samples ORDER BY timestamp")
    suspend fun all(): List<MotionSampleEntity>

    /** Samples linked to one trip, oldest first. */
    @Query("SELECT * FROM motion_samples WHERE trip_id = :tripId ORDER BY timestamp")
    suspend fun forTrip(tripId: Long): List<MotionSampleEntity>

    /**
     * Uses the same trip_id filter as forTrip, so it equals that list's size.
     */
    @Query("SELECT COUNT(*) FROM motion_samples WHERE trip_id = :tripId")
    suspend fun countForTrip(tripId: Long): Int

    /** Deletes one trip's samples. */
    @Query("DELETE FROM motion_samples WHERE trip_id = :tripId")
    suspend fun clearForTrip(tripId: Long)
}
