package gr.ixbera.qikstart.data.prefs

import gr.ixbera.qikstart.domain.share.PublishCadence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Share publish cadence, built from the stored seconds (which may be unset).
 */
val SettingsStore.publishCadence: Flow<PublishCadence>
    get() = data.map {
        // Passes the stored seconds as they are, null when unset, so fromSeconds deals with the
        // missing value.
        PublishCadence.fromSeconds(it[SettingsStore.Keys.SHARE_PUBLISH_SECONDS])
    }
