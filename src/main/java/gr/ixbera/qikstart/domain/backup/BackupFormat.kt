package gr.ixbera.qikstart.domain.backup

/**
 * Self-description of the backup format: its magic string and current version.
 */
object BackupFormat {
    /**
     * Both values are compile-time constants, so uses of them are inlined.
     */
    const val FORMAT = "qikstart-backup"
    const val VERSION = 5
}
