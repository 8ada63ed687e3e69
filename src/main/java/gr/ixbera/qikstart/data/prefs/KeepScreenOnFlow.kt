package gr.ixbera.qikstart.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Whether the screen is kept on (default off). */
val SettingsStore.keepScreenOn: Flow<Boolean>
    get() = data.map { it[SettingsStore.Keys.KEEP_SCREEN_ON] ?: false }
