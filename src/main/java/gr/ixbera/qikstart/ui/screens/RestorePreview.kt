package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.backup.Backup

/** Parsed backup held for confirmation before it is restored. */
data class RestorePreview(
    val file: Backup,
    val description: String,
    val problems: List<String>,
    val currentRides: Int,
    val currentFuel: Int,
) {
    /**
     * Any single problem blocks the restore.
     */
    val canRestore: Boolean get() = problems.isEmpty()

    /** True when the backup carries no destinations. */
    val predatesDestinations: Boolean get() = file.destinations == null

    /**
     * Recomputed on each read from the current counts and the backup.
     */
    val replaces: String get() = replacesSummary(currentRides, currentFuel, file)
}
