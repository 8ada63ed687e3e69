package gr.ixbera.qikstart.data.repository

/**
 * What a restore actually did, counted for the dialog that follows it.
 */
data class RestoreOutcome(
    val trips: Int,
    val points: Int,
    val stops: Int,
    val motionRows: Int,
    val fuelEntries: Int,
    /** Rides that were on the device and removed in favour of the backup's. */
    val ridesReplaced: Int,
    val fuelReplaced: Int,
    val serviceItems: Int = 0,
    val serviceRecords: Int = 0,
    val serviceSessions: Int = 0,
    val odometerReadings: Int = 0,
    val destinations: Int = 0,
    val destinationsKept: Boolean = false,
)
