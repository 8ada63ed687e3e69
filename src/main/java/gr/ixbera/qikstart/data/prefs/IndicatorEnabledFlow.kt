package gr.ixbera.qikstart.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Whether the indicator is enabled (default off). */
val SettingsStore.indicatorEnabled: Flow<Boolean>
    get() = data.map { it[SettingsStore.Keys.INDICATOR_ENABLED] ?: false }
