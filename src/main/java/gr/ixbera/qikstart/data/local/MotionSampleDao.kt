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

    /** Every row, by trip, each trip oldest first. */
    @Query("SELECT * FROM motion_samples ORDER BY tripId ASC, atEpochMs ASC")
    suspend fun all(): List<MotionSampleEntity>

    /** Samples linked to one trip, oldest first. */
    @Query("SELECT * FROM motion_samples WHERE tripId = :tripId ORDER BY atEpochMs ASC")
    suspend fun forTrip(tripId: Long): List<MotionSampleEntity>

    /**
     * Uses the same tripId filter as forTrip, so it equals that list's size.
     */
    @Query("SELECT COUNT(*) FROM motion_samples WHERE tripId = :tripId")
    suspend fun countForTrip(tripId: Long): Int

    /** Deletes one trip's samples. */
    @Query("DELETE FROM motion_samples WHERE tripId = :tripId")
    suspend fun clearForTrip(tripId: Long)
}
