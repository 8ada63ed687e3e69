package gr.ixbera.qikstart.data.repository

import gr.ixbera.qikstart.data.local.MaintenanceDao
import java.io.File

/**
 * Removes the riding history (stops, events, route points, motion rows and the rides
 * themselves) together with any exported copies of it.
 *
 * Fuel is kept by default and cleared only through its own explicit [deleteAllFuel].
 */
class ResetRepository(
    private val dao: MaintenanceDao,
    private val exportDir: File? = null,
) {
    /** What is on record, for pre-filling the confirmation. */
    suspend fun summary(): DataSummary = DataSummary(
        dao.completedRideCount(),
        dao.completedPointCount(),
        dao.fuelCount(),
    )

    /** Returns how many rides went. Everything of them goes with it. */
    suspend fun deleteAllRides(): Int {
        // Rows that belong to rides go before the rides themselves, so no stop, event, point or
        // motion row is left pointing at a ride that is gone. Only completed rows are removed,
        // which keeps a ride still recording.
        dao.deleteCompletedStops()
        dao.deleteCompletedEvents()
        dao.deleteCompletedPoints()
        dao.deleteCompletedMotion()
        val trips = dao.deleteCompletedTrips()

        // The export directory holds copies of the data just erased; failures are ignored.
        runCatching { exportDir?.takeIf { it.exists() }?.deleteRecursively() }

        // The count covers rides only, not their other rows or the deleted files.
        return trips
    }

    /** Deletes all fuel entries and returns how many went. */
    suspend fun deleteAllFuel(): Int = dao.deleteAllFuel()

    companion object {
        /** What is *not* touched by a reset. */
        const val PRESERVED =
            "Your bike, your settings, your service book and any ride still recording are kept."
    }
}
