package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.backup.Backup

internal class InspectBackupDecode(private val model: SettingsViewModel, private val text: String) {
    /**
     * Runs synchronously on the caller's thread because decode is not a suspend call.
     */
    fun run(): Backup = model.container.backup.decode(text)
}
