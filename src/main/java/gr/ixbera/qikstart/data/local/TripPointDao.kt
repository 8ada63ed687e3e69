package gr.ixbera.qikstart.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TripPointDao {
    @Insert
    suspend fun insert(point: TripPointEntity): Long

    /** One trip's route, oldest first. */
    @Query("SELECT * FROM trip_points WHERE tripId = :tripId ORDER BY atEpochMs ASC")
    fun observePoints(tripId: Long): Flow<List<TripPointEntity>>

    @Query("SELECT * FROM trip_points WHERE tripId = :tripId ORDER BY atEpochMs ASC")
    suspend fun pointsOnce(tripId: Long): List<TripPointEntity>

    @Query("SELECT * FROM trip_points WHERE tripId = :tripId ORDER BY atEpochMs DESC LIMIT 1")
    suspend fun latest(tripId: Long): TripPointEntity?

    @Query("SELECT COUNT(*) FROM trip_points WHERE tripId = :tripId")
    suspend fun count(tripId: Long): Int

    /** Every point of every trip, for backup and export. */
    @Query("SELECT * FROM trip_points ORDER BY tripId ASC, atEpochMs ASC")
    suspend fun allPoints(): List<TripPointEntity>

    @Query("DELETE FROM trip_points WHERE tripId = :tripId")
    suspend fun clear(tripId: Long)
}
