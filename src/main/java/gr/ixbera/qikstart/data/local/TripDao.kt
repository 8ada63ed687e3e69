/*
 * Room access to trip rows: single-trip insert, update and delete, a stream of completed trips,
 * and one-shot reads for lookup, open trips, distance totals and backup. Whether a trip is
 * completed depends only on the isOpen column, so every completed-trip query filters on isOpen =
 * 0.
 */
package gr.ixbera.qikstart.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TripDao {
    @Insert
    suspend fun insert(trip: TripEntity): Long

    @Update
    suspend fun update(trip: TripEntity)

    @Delete
    suspend fun delete(trip: TripEntity)

    /**
     * Emits a new list whenever the trips table changes, newest start first.
     */
    @Query("SELECT * FROM trips WHERE isOpen = 0 ORDER BY startedAtEpochMs DESC")
    fun observeCompleted(): Flow<List<TripEntity>>

    /**
     * Returns null when no trip has this id.
     */
    @Query("SELECT * FROM trips WHERE id = :id")
    suspend fun byId(id: Long): TripEntity?

    @Query("SELECT * FROM trips WHERE isOpen = 1")
    suspend fun openTrips(): List<TripEntity>

    /** Total distance in metres of completed trips started within [fromEpochMs, toEpochMs); null when there are none. */
    @Query(
        "SELECT SUM(distanceMetres) FROM trips WHERE isOpen = 0 " +
            "AND startedAtEpochMs >= :fromEpochMs AND startedAtEpochMs < :toEpochMs"
    )
    suspend fun distanceBetween(fromEpochMs: Long, toEpochMs: Long): Double?

    // — Backup —
    @Query("SELECT * FROM trips") suspend fun allOnce(): List<TripEntity>
    /**
     * Sorted oldest first, unlike observeCompleted.
     */
    @Query("SELECT * FROM trips WHERE isOpen = 0 ORDER BY startedAtEpochMs") suspend fun completedOnce(): List<TripEntity>
}
