package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal class PillionNamesTransform(private val names: List<String>) {
    suspend operator fun invoke(mutablePreferences: MutablePreferences) {
        // Trims names, drops blank ones and keeps first duplicates, e.g. [" Bo", "Bo", " "]
        // becomes ["Bo"].
        val cleaned = names.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // An empty list is still written, as "[]".
        mutablePreferences[SettingsStore.Keys.PILLION_NAMES] =
            Json.encodeToString(ListSerializer(String.serializer()), cleaned)
    }
}
