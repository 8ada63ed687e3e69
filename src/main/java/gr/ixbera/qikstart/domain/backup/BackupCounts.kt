package gr.ixbera.qikstart.domain.backup

/** Counts of what a backup contains. */
data class BackupCounts(
    val trips: Int,
    val stops: Int,
    val points: Int,
    val motionSeconds: Int,
    val fuelEntries: Int,
    val hasVehicle: Boolean,
    val serviceItems: Int = 0,
    val serviceRecords: Int = 0,
    val serviceSessions: Int = 0,
    val odometerReadings: Int = 0,
    // may be null; counts as 0 for isEmpty
    val destinations: Int? = null,
) {
    /**
     * Stops, points and motionSeconds are not checked, so a backup holding only those still
     * reports empty; a null destinations count is treated as zero.
     */
    val isEmpty: Boolean
        get() = trips == 0 && fuelEntries == 0 && !hasVehicle &&
            serviceItems == 0 && serviceRecords == 0 && serviceSessions == 0 &&
            odometerReadings == 0 && (destinations ?: 0) == 0
}
