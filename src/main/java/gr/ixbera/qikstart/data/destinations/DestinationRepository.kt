package gr.ixbera.qikstart.data.destinations

import gr.ixbera.qikstart.data.compare.GeocodeSource
import gr.ixbera.qikstart.data.prefs.SettingsStore
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.compare.GeocodedPlace
import gr.ixbera.qikstart.domain.compare.mostRecentFirst
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Saved comparison destinations, persisted through [SettingsStore].
 *
 * Free-text search ([search]) is delegated to an injected [GeocodeSource].
 *
 * [save] upserts by name: saving a destination whose name already exists
 * overwrites in place rather than accumulating duplicates.
 */
class DestinationRepository(
    private val settings: SettingsStore,
    private val geocoder: GeocodeSource,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    /** All saved destinations, most-recently-used first. */
    val all: Flow<List<DestinationPreset>> =
        settings.destinations.map { it.mostRecentFirst() }

    // Takes one snapshot of the current list rather than following later changes.
    suspend fun allNow(): List<DestinationPreset> = all.first()

    /** Most recently used saved destination, or null if none. */
    suspend fun latest(): DestinationPreset? = allNow().firstOrNull()

    /**
     * Free-text geocoding search for the destination picker; a blank query yields no results, a
     * failed lookup null.
     */
    suspend fun search(query: String): List<GeocodedPlace>? =
        query.trim().let { if (it.isEmpty()) emptyList() else geocoder.geocode(it) }

    /**
     * Saves [place] under [name] (or its own address label when [name] is blank).
     * Upserts by case-insensitive name match, keeping the existing id and
     * last-used timestamp. Returns the saved preset.
     */
    suspend fun save(name: String, place: GeocodedPlace): DestinationPreset {
        // A blank name falls back to the trimmed address. If both are blank, the name is empty and
        // overwrites any existing empty-named preset.
        val resolvedName = name.trim().ifEmpty { place.address.trim() }
        val timestamp = now()
        val current = settings.destinationsNow()
        val existing = current.firstOrNull {
            it.name.equals(resolvedName, ignoreCase = true)
        }
        // A new preset starts with lastUsedAt 0 and only gets a real time from markUsed. An
        // overwrite keeps the old id and timestamp but takes the new coordinates and address.
        val preset = DestinationPreset(
            id = existing?.id ?: newId(),
            name = resolvedName,
            lat = place.lat,
            lon = place.lon,
            lastUsedAt = existing?.lastUsedAt ?: 0L,
            address = place.address,
        )
        // Dropping the matched id first keeps one entry per name after an overwrite; a fresh id
        // matches nothing, so this only appends.
        val updated = current.filter { it.id != preset.id } + preset
        settings.setDestinations(updated)
        return preset
    }

    /** Permanently forgets a saved destination. A no-op for an unknown id. */
    suspend fun delete(id: String) {
        // An unknown id still rewrites the same list unchanged.
        val updated = settings.destinationsNow().filter { it.id != id }
        settings.setDestinations(updated)
    }

    /**
     * Records a use of [id] — bumps its last-used timestamp so
     * [allNow]/[latest] reflect what was actually used last. A no-op for a
     * null or unknown id.
     */
    suspend fun markUsed(id: String?) {
        if (id == null) return
        val current = settings.destinationsNow()
        // Returning early skips writing back an unchanged list when the id is unknown.
        if (current.none { it.id == id }) return
        val updated = current.map {
            if (it.id == id) it.copy(lastUsedAt = now()) else it
        }
        settings.setDestinations(updated)
    }
}
