package gr.ixbera.qikstart.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TripDetailDao {
    @Insert
    suspend fun insertEvent(event: RidingEventEntity): Long

    /**
     * Ascending atEpochMs keeps events in the order they happened.
     */
    @Query("SELECT * FROM riding_events WHERE tripId = :tripId ORDER BY atEpochMs ASC")
    fun observeEvents(tripId: Long): Flow<List<RidingEventEntity>>

    /**
     * Removes every event of the trip. Stops are cleared separately through clearStops.
     */
    @Query("DELETE FROM riding_events WHERE tripId = :tripId")
    suspend fun clearEvents(tripId: Long)

    @Insert
    suspend fun insertStop(stop: TripStopEntity): Long

    @Query("SELECT * FROM trip_stops WHERE tripId = :tripId ORDER BY startedAtEpochMs ASC")
    fun observeStops(tripId: Long): Flow<List<TripStopEntity>>

    @Query("DELETE FROM trip_stops WHERE tripId = :tripId")
    suspend fun clearStops(tripId: Long)

    /** Stop totals for every trip in one aggregate query. */
    @Query(
        "SELECT tripId, COUNT(*) AS count, COALESCE(SUM(durationSeconds), 0) AS totalSeconds " +
            "FROM trip_stops GROUP BY tripId"
    )
    /**
     * Only trips that have stops get a row, so a missing trip means zero stops. COALESCE turns an
     * all-null durationSeconds sum into 0.
     */
    fun observeStopTotals(): Flow<List<TripStopTotals>>

    // — Stop analytics —
    @Query("SELECT COUNT(*) AS count, COALESCE(SUM(durationSeconds), 0) AS totalSeconds FROM trip_stops WHERE tripId = :tripId")
    suspend fun stopSummary(tripId: Long): StopSummary

    // — Backup —
    @Query("SELECT * FROM trip_stops WHERE tripId = :tripId ORDER BY startedAtEpochMs") suspend fun stopsOnce(tripId: Long): List<TripStopEntity>
    /**
     * Whole-table dumps with no ordering, covering every trip at once.
     */
    @Query("SELECT * FROM trip_stops") suspend fun allStops(): List<TripStopEntity>
    @Query("SELECT * FROM riding_events") suspend fun allEvents(): List<RidingEventEntity>
}
