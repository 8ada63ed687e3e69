package gr.ixbera.qikstart.data.local

import androidx.room.Dao
import androidx.room.Query

/**
 * Housekeeping queries: counts and wipes for the stored trip log and fuel entries.
 */
@Dao
interface MaintenanceDao {

    // ---- Counts ----
    @Query("SELECT COUNT(*) FROM completed_trips c WHERE EXISTS (SELECT 1 FROM route_points p WHERE p.trip_id = c.id)")
    suspend fun completedRideCount(): Int

    /**
     * Counts only points whose trip row exists: a trip with 40 points adds 40, and points with no
     * trip add nothing.
     */
    @Query("SELECT COUNT(*) FROM completed_trips c JOIN route_points p ON p.trip_id = c.id")
    suspend fun completedPointCount(): Int

    @Query("SELECT COUNT(*) FROM fuel_entries")
    suspend fun fuelCount(): Int

    // ---- Wipes ----

    @Query("DELETE FROM completed_stops")
    suspend fun deleteCompletedStops(): Int

    @Query("DELETE FROM completed_motion")
    suspend fun deleteCompletedMotion(): Int

    @Query("DELETE FROM completed_events")
    suspend fun deleteCompletedEvents(): Int

    /**
     * Removes every route point, including those not counted by completedPointCount.
     */
    @Query("DELETE FROM route_points")
    suspend fun deleteCompletedPoints(): Int

    @Query("DELETE FROM completed_trips")
    suspend fun deleteCompletedTrips(): Int

    /**
     * Each wipe returns the number of rows it deleted.
     */
    @Query("DELETE FROM fuel_entries")
    suspend fun deleteAllFuel(): Int
}
