package gr.ixbera.qikstart.ui.screens

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns

import gr.ixbera.qikstart.data.export.BackupIntake

internal class ReadBackupIntake(private val model: SettingsViewModel, private val uri: Uri) {
    fun run(): BackupIntake {
        val resolver = model.getApplication<Application>().contentResolver
        // Size is optional; any failure while querying it is ignored.
        val size = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
                }
        }.getOrNull()
        // A null stream becomes a refusal with a user-facing message rather than an exception.
        val stream = resolver.openInputStream(uri)
            ?: return BackupIntake.Refused("That file could not be opened.")
        return BackupIntake.read(stream, size)
    }
}
