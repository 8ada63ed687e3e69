package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.repository.RestoreOutcome

/**
 * Restores the same file that the preview was built from.
 */
internal class ConfirmRestoreOutcome(private val model: SettingsViewModel, private val preview: RestorePreview) {
    suspend fun run(): RestoreOutcome = model.container.backup.restore(preview.file)
}
