package gr.ixbera.qikstart.data.local

import androidx.room.Dao
import androidx.room.Query

/**
 * Housekeeping queries: counts and wipes for the stored trip log and fuel entries. "Completed"
 * means a trip that is no longer open.
 */
@Dao
interface MaintenanceDao {

    // ---- Counts ----
    @Query("SELECT COUNT(*) FROM trips c WHERE c.isOpen = 0 AND EXISTS (SELECT 1 FROM trip_points p WHERE p.tripId = c.id)")
    suspend fun completedRideCount(): Int

    /**
     * Counts only points whose completed trip row exists: a trip with 40 points adds 40, and points
     * with no trip add nothing.
     */
    @Query("SELECT COUNT(*) FROM trips c JOIN trip_points p ON p.tripId = c.id WHERE c.isOpen = 0")
    suspend fun completedPointCount(): Int

    @Query("SELECT COUNT(*) FROM fuel_entries")
    suspend fun fuelCount(): Int

    // ---- Wipes ----

    @Query("DELETE FROM trip_stops WHERE tripId IN (SELECT id FROM trips WHERE isOpen = 0)")
    suspend fun deleteCompletedStops(): Int

    @Query("DELETE FROM motion_samples WHERE tripId IN (SELECT id FROM trips WHERE isOpen = 0)")
    suspend fun deleteCompletedMotion(): Int

    @Query("DELETE FROM riding_events WHERE tripId IN (SELECT id FROM trips WHERE isOpen = 0)")
    suspend fun deleteCompletedEvents(): Int

    /**
     * Removes every route point except those of a ride still recording, including points with no
     * trip that completedPointCount does not count.
     */
    @Query("DELETE FROM trip_points WHERE tripId NOT IN (SELECT id FROM trips WHERE isOpen = 1)")
    suspend fun deleteCompletedPoints(): Int

    @Query("DELETE FROM trips WHERE isOpen = 0")
    suspend fun deleteCompletedTrips(): Int

    /**
     * Each wipe returns the number of rows it deleted.
     */
    @Query("DELETE FROM fuel_entries")
    suspend fun deleteAllFuel(): Int
}
