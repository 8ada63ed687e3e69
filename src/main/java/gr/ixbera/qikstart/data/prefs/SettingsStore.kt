package gr.ixbera.qikstart.data.prefs

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import gr.ixbera.qikstart.domain.backup.SettingsDto
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.domain.scoring.RideScoring
import gr.ixbera.qikstart.domain.share.PublishCadence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The app's one Preferences DataStore file, shared by every [SettingsStore]. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Device-local settings backed by Preferences DataStore. Raw primitives are stored and mapped
 * to domain types such as [AutoEndConfig] here.
 */
class SettingsStore(private val context: Context) {

    /**
     * Supplies the per-field fallbacks used when a key has never been written.
     */
    private val defaults = AutoEndConfig()

    /** The store's preferences, as DataStore reads them. */
    private val data: Flow<Preferences> get() = context.dataStore.data

    /** Auto-end tuning preferences. Missing values fall back to the store's defaults. */
    val autoEndConfig: Flow<AutoEndConfig> = data.map { prefs ->
        AutoEndConfig(
            // Stored in minutes, passed on in seconds.
            (prefs[Keys.STATIONARY_MINUTES]
                ?: (defaults.stationarySeconds / 60)) * 60,
            prefs[Keys.DISTANCE_METRES]
                ?: defaults.distanceFromStartMetres,
            prefs[Keys.UNDO_SECONDS]
                ?: defaults.undoSeconds,
            // Speed threshold always comes from the defaults.
            defaults.stationarySpeedMps,
        )
    }

    /** The active vehicle id, or null if none is set. */
    val activeVehicleId: Flow<Long?> = context.dataStore.data.map { p -> p[Keys.ACTIVE_VEHICLE_ID]?.toLong() }

    /** Whether the indicator is enabled (default off). */
    val indicatorEnabled: Flow<Boolean>
        get() = data.map { it[Keys.INDICATOR_ENABLED] ?: false }

    /** Whether the screen is kept on (default off). */
    val keepScreenOn: Flow<Boolean>
        get() = data.map { it[Keys.KEEP_SCREEN_ON] ?: false }

    /**
     * Share publish cadence, built from the stored seconds (which may be unset).
     */
    val publishCadence: Flow<PublishCadence>
        get() = data.map {
            // Passes the stored seconds as they are, null when unset, so fromSeconds deals with the
            // missing value.
            PublishCadence.fromSeconds(it[Keys.SHARE_PUBLISH_SECONDS])
        }

    /** The rider's scoring config from the score keys; unset values fall back to the defaults. */
    val scoringConfig: Flow<RideScoring.ScoringConfig>
        get() = data.map { prefs ->
            val defaults = RideScoring.ScoringConfig()
            // Each field falls back on its own, so a partly saved set mixes saved and default values.
            // For example, if only the braking threshold is saved, the other five fields keep their
            // defaults.
            RideScoring.ScoringConfig(
                brakingThresholdMps2 = prefs[Keys.SCORE_BRAKE_THRESHOLD] ?: defaults.brakingThresholdMps2,
                accelerationThresholdMps2 = prefs[Keys.SCORE_ACCEL_THRESHOLD] ?: defaults.accelerationThresholdMps2,
                abruptnessThresholdMps3 = prefs[Keys.SCORE_ABRUPT_THRESHOLD] ?: defaults.abruptnessThresholdMps3,
                brakingHalfMarkRate = prefs[Keys.SCORE_BRAKE_HALFMARK] ?: defaults.brakingHalfMarkRate,
                accelerationHalfMarkRate = prefs[Keys.SCORE_ACCEL_HALFMARK] ?: defaults.accelerationHalfMarkRate,
                abruptnessHalfMarkRate = prefs[Keys.SCORE_ABRUPT_HALFMARK] ?: defaults.abruptnessHalfMarkRate,
            )
        }

    /**
     * The pillion rider's scoring config, read from the pillion keys. Separate from
     * the user's [scoringConfig].
     *
     * Null until the pillion's braking half-mark rate has been saved; the presence of
     * that field marks the saved set. Other unset values fall back to the defaults.
     */
    val pillionScoringConfig: Flow<RideScoring.ScoringConfig?>
        get() = data.map { prefs ->
            prefs[Keys.PILLION_BRAKE_HALFMARK]?.let {
                // Reached only once the braking half-mark rate is saved. Without it the result stays
                // null even when other pillion keys hold values.
                val defaults = RideScoring.ScoringConfig()
                // The braking half-mark rate always comes from the saved key, never a default. The
                // other fields fall back one by one.
                RideScoring.ScoringConfig(
                    brakingThresholdMps2 = prefs[Keys.PILLION_BRAKE_THRESHOLD] ?: defaults.brakingThresholdMps2,
                    accelerationThresholdMps2 = prefs[Keys.PILLION_ACCEL_THRESHOLD]
                        ?: defaults.accelerationThresholdMps2,
                    abruptnessThresholdMps3 = prefs[Keys.PILLION_ABRUPT_THRESHOLD]
                        ?: defaults.abruptnessThresholdMps3,
                    brakingHalfMarkRate = it,
                    accelerationHalfMarkRate = prefs[Keys.PILLION_ACCEL_HALFMARK]
                        ?: defaults.accelerationHalfMarkRate,
                    abruptnessHalfMarkRate = prefs[Keys.PILLION_ABRUPT_HALFMARK]
                        ?: defaults.abruptnessHalfMarkRate,
                )
            }
        }

    /** The saved pillion names (persisted as a JSON array). Empty when none saved or unreadable. */
    val pillionNames: Flow<List<String>>
        get() = data.map { preferences ->
            val raw = preferences[Keys.PILLION_NAMES]
            if (raw == null) {
                emptyList()
            } else {
                // A malformed or non-array stored value falls back to an empty list instead of failing
                // the flow.
                runCatching { Json.decodeFromString<List<String>>(raw) }.getOrDefault(emptyList())
            }
        }

    /**
     * Replaces the whole stored list. Trims names, drops blank ones and keeps first duplicates,
     * e.g. [" Bo", "Bo", " "] becomes ["Bo"].
     */
    suspend fun setPillionNames(names: List<String>) {
        context.dataStore.edit { mutablePreferences ->
            val cleaned = names.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            // An empty list is still written, as "[]".
            mutablePreferences[Keys.PILLION_NAMES] =
                Json.encodeToString(ListSerializer(String.serializer()), cleaned)
        }
    }

    /** One-shot read of the current pillion names. */
    suspend fun pillionNamesNow(): List<String> = pillionNames.first()

    /** The saved ride-comparison destinations, stored as one JSON array string. Empty when none saved or unreadable. */
    val destinations: Flow<List<DestinationPreset>>
        get() = data.map { preferences ->
            val raw = preferences[Keys.DESTINATIONS]
            // A missing key means nothing has been saved yet.
            if (raw == null) {
                emptyList()
            } else {
                // Decode errors are swallowed, so a corrupt stored string yields no destinations
                // rather than ending every collector.
                runCatching { Json.decodeFromString(ListSerializer(DestinationPreset.serializer()), raw) }
                    .getOrDefault(emptyList())
            }
        }

    /**
     * Replace the whole destination list with its JSON encoding, so an empty list stores "[]" and
     * keeps the key. This is not a merge with existing presets.
     */
    suspend fun setDestinations(presets: List<DestinationPreset>) {
        context.dataStore.edit { preferences ->
            preferences[Keys.DESTINATIONS] = Json.encodeToString(ListSerializer(DestinationPreset.serializer()), presets)
        }
    }

    /** One-shot read of the destination presets. */
    suspend fun destinationsNow(): List<DestinationPreset> = destinations.first()

    /** Whether the live car CO₂ estimate is shown. Off by default. */
    val liveCarEstimate: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.LIVE_CAR_ESTIMATE] ?: false }

    /** Store the live car estimate flag, which a restore sets only when present. */
    suspend fun setLiveCarEstimate(on: Boolean) {
        context.dataStore.edit { preferences -> preferences[Keys.LIVE_CAR_ESTIMATE] = on }
    }

    /** One-shot read for readers that aren't collecting the Flow. */
    suspend fun liveCarEstimateNow(): Boolean = liveCarEstimate.first()

    /** Whether to record and show weather conditions for rides. Off by default. */
    val weatherEnabled: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.WEATHER_ENABLED] ?: false }

    suspend fun setWeatherEnabled(on: Boolean) {
        context.dataStore.edit { mutablePreferences ->
            // False is stored explicitly rather than removing the key.
            mutablePreferences[Keys.WEATHER_ENABLED] = on
        }
    }

    /** One-shot read for readers that aren't collecting the Flow. */
    suspend fun weatherEnabledNow(): Boolean = weatherEnabled.first()

    /** Whether the app requires device authentication on open. Off by default. */
    val appLock: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.APP_LOCK] ?: false }

    /** Store whether the app lock is on. */
    suspend fun setAppLock(on: Boolean) {
        context.dataStore.edit { preferences ->
            // Only this key changes and any earlier value is overwritten.
            preferences[Keys.APP_LOCK] = on
        }
    }

    /** One-shot read for readers that aren't collecting the Flow. */
    suspend fun appLockNow(): Boolean = appLock.first()

    /** Whether the first-run onboarding has been shown. Off by default. */
    val onboardingSeen: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.ONBOARDING_SEEN] ?: false }

    /**
     * Overwrites any earlier value, so passing false clears a previously set flag.
     */
    suspend fun setOnboardingSeen(seen: Boolean) {
        context.dataStore.edit { mutablePreferences ->
            mutablePreferences[Keys.ONBOARDING_SEEN] = seen
        }
    }

    /** One-shot read for readers that aren't collecting the Flow. */
    suspend fun onboardingSeenNow(): Boolean = onboardingSeen.first()

    /** The `versionCode` of the newest app update the user has dismissed, or 0 when none. */
    val updateDismissedVersion: Flow<Int> =
        context.dataStore.data.map { p -> p[Keys.UPDATE_DISMISSED_VERSION] ?: 0 }

    /**
     * Stored as given. Readers get 0 when nothing has been dismissed yet.
     */
    suspend fun setUpdateDismissedVersion(versionCode: Int) {
        context.dataStore.edit { mutablePreferences ->
            // Replaces any earlier dismissed version; only one version code is kept.
            mutablePreferences[Keys.UPDATE_DISMISSED_VERSION] = versionCode
        }
    }

    /** One-shot read for readers that aren't collecting the Flow. */
    suspend fun updateDismissedVersionNow(): Int = updateDismissedVersion.first()

    suspend fun setAutoEndConfig(config: AutoEndConfig) {
        context.dataStore.edit { preferences ->
            // Whole minutes, rounded down and with no floor of 1 as in restore, so 59 s stores 0.
            preferences[Keys.STATIONARY_MINUTES] = config.stationarySeconds / 60
            preferences[Keys.DISTANCE_METRES] = config.distanceFromStartMetres
            preferences[Keys.UNDO_SECONDS] = config.undoSeconds
        }
    }

    /**
     * Store the active vehicle id, narrowed to Int to fit the key. Only ids within Int range read
     * back unchanged.
     */
    suspend fun setActiveVehicleId(id: Long) {
        context.dataStore.edit { preferences ->
            preferences[Keys.ACTIVE_VEHICLE_ID] = id.toInt()
        }
    }

    /** Store whether the indicator is on, overwriting any earlier value. */
    suspend fun setIndicatorEnabled(on: Boolean) {
        context.dataStore.edit { preferences -> preferences[Keys.INDICATOR_ENABLED] = on }
    }

    /** Store whether the screen stays on, overwriting any earlier value. */
    suspend fun setKeepScreenOn(on: Boolean) {
        context.dataStore.edit { preferences -> preferences[Keys.KEEP_SCREEN_ON] = on }
    }

    /**
     * Stored as raw seconds and mapped back through PublishCadence.fromSeconds when read.
     */
    suspend fun setPublishCadence(cadence: PublishCadence) {
        context.dataStore.edit { mutablePreferences ->
            // Only the seconds value is stored, not the cadence object itself.
            mutablePreferences[Keys.SHARE_PUBLISH_SECONDS] = cadence.seconds
        }
    }

    /**
     * Save the pillion's scoring config: same fields as [setScoringConfig], under the PILLION_
     * keys so both configs are kept apart. One edit writes all six values, so readers never see
     * half-updated thresholds.
     */
    suspend fun setPillionScoringConfig(config: RideScoring.ScoringConfig) {
        context.dataStore.edit { mutablePreferences ->
            mutablePreferences[Keys.PILLION_BRAKE_THRESHOLD] = config.brakingThresholdMps2
            mutablePreferences[Keys.PILLION_ACCEL_THRESHOLD] = config.accelerationThresholdMps2
            mutablePreferences[Keys.PILLION_ABRUPT_THRESHOLD] = config.abruptnessThresholdMps3
            mutablePreferences[Keys.PILLION_BRAKE_HALFMARK] = config.brakingHalfMarkRate
            mutablePreferences[Keys.PILLION_ACCEL_HALFMARK] = config.accelerationHalfMarkRate
            mutablePreferences[Keys.PILLION_ABRUPT_HALFMARK] = config.abruptnessHalfMarkRate
        }
    }

    /**
     * Mirrors [setPillionScoringConfig]; a new ScoringConfig field needs a key in both. One edit
     * writes all six values, so readers never see half-updated thresholds.
     */
    suspend fun setScoringConfig(config: RideScoring.ScoringConfig) {
        context.dataStore.edit { mutablePreferences ->
            mutablePreferences[Keys.SCORE_BRAKE_THRESHOLD] = config.brakingThresholdMps2
            mutablePreferences[Keys.SCORE_ACCEL_THRESHOLD] = config.accelerationThresholdMps2
            mutablePreferences[Keys.SCORE_ABRUPT_THRESHOLD] = config.abruptnessThresholdMps3
            mutablePreferences[Keys.SCORE_BRAKE_HALFMARK] = config.brakingHalfMarkRate
            mutablePreferences[Keys.SCORE_ACCEL_HALFMARK] = config.accelerationHalfMarkRate
            mutablePreferences[Keys.SCORE_ABRUPT_HALFMARK] = config.abruptnessHalfMarkRate
        }
    }

    /** One-shot read of the current scoring thresholds. */
    suspend fun scoringConfigNow(): RideScoring.ScoringConfig = scoringConfig.first()

    /** One-shot read of the pillion's scoring thresholds, null while none are saved. */
    suspend fun pillionScoringConfigNow(): RideScoring.ScoringConfig? = pillionScoringConfig.first()

    /** One-shot read for readers that aren't collecting the Flow. */
    suspend fun indicatorEnabledNow(): Boolean = indicatorEnabled.first()
    /**
     * Each of these suspends until DataStore has loaded and returns only the first value.
     */
    suspend fun keepScreenOnNow(): Boolean = keepScreenOn.first()
    suspend fun activeVehicleIdNow(): Long? = activeVehicleId.first()
    suspend fun publishCadenceNow(): PublishCadence = publishCadence.first()

    /**
     * Apply a backup's settings. The active vehicle is re-resolved by the caller, so this only
     * takes the already-resolved [activeVehicleId]. Optional flags and destinations are only
     * written when present; pillion score values that are missing clear their keys.
     */
    suspend fun restoreFrom(
        dto: SettingsDto,
        activeVehicleId: Long,
        destinations: List<DestinationPreset>? = null,
    ) {
        // One edit commits everything below together, so readers never see a partly restored
        // backup.
        context.dataStore.edit { preferences ->
            // Seconds become whole minutes, rounded down and never below 1: 150 s stores 2, and 30 s
            // stores 1.
            preferences[Keys.STATIONARY_MINUTES] = (dto.autoEndStationarySeconds / 60).coerceAtLeast(1)
            preferences[Keys.DISTANCE_METRES] = dto.autoEndDistanceMetres
            preferences[Keys.UNDO_SECONDS] = dto.autoEndUndoSeconds
            preferences[Keys.INDICATOR_ENABLED] = dto.indicatorEnabled
            preferences[Keys.KEEP_SCREEN_ON] = dto.keepScreenOn
            preferences[Keys.SCORE_BRAKE_THRESHOLD] = dto.scoreBrakingThreshold
            preferences[Keys.SCORE_ACCEL_THRESHOLD] = dto.scoreAccelerationThreshold
            preferences[Keys.SCORE_ABRUPT_THRESHOLD] = dto.scoreAbruptnessThreshold
            preferences[Keys.SCORE_BRAKE_HALFMARK] = dto.scoreBrakingHalfMark
            preferences[Keys.SCORE_ACCEL_HALFMARK] = dto.scoreAccelerationHalfMark
            preferences[Keys.SCORE_ABRUPT_HALFMARK] = dto.scoreAbruptnessHalfMark
            // The key holds an Int, so the Long id is narrowed with toInt.
            preferences[Keys.ACTIVE_VEHICLE_ID] = activeVehicleId.toInt()
            // The names are stored as one JSON array string, and an empty list stores "[]".
            preferences[Keys.PILLION_NAMES] = Json.encodeToString(ListSerializer(String.serializer()), dto.pillionNames)
            dto.liveCarEstimate?.let { preferences[Keys.LIVE_CAR_ESTIMATE] = it }
            dto.weatherEnabled?.let { preferences[Keys.WEATHER_ENABLED] = it }
            // A null list leaves the stored destinations as they are, so a restore cannot wipe them.
            destinations?.let {
                preferences[Keys.DESTINATIONS] = Json.encodeToString(ListSerializer(DestinationPreset.serializer()), it)
            }

            // Unlike the flags above, a null here removes the key, so no earlier pillion value survives
            // the restore.
            listOf(
                Keys.PILLION_BRAKE_THRESHOLD to dto.pillionScoreBrakingThreshold,
                Keys.PILLION_ACCEL_THRESHOLD to dto.pillionScoreAccelerationThreshold,
                Keys.PILLION_ABRUPT_THRESHOLD to dto.pillionScoreAbruptnessThreshold,
                Keys.PILLION_BRAKE_HALFMARK to dto.pillionScoreBrakingHalfMark,
                Keys.PILLION_ACCEL_HALFMARK to dto.pillionScoreAccelerationHalfMark,
                Keys.PILLION_ABRUPT_HALFMARK to dto.pillionScoreAbruptnessHalfMark,
            ).forEach { (key, value) ->
                if (value != null) preferences[key] = value else preferences.remove(key)
            }
        }
    }

    /**
     * The string names are the on-disk identity. Renaming one orphans its stored value, and
     * readers then fall back to defaults. Rider and pillion scoring use distinct names so they are
     * stored apart.
     */
    private object Keys {
        val STATIONARY_MINUTES = intPreferencesKey("autoend_stationary_minutes")
        val DISTANCE_METRES = intPreferencesKey("autoend_distance_metres")
        val UNDO_SECONDS = intPreferencesKey("autoend_undo_seconds")
        val ACTIVE_VEHICLE_ID = intPreferencesKey("active_vehicle_id")
        val INDICATOR_ENABLED = booleanPreferencesKey("ride_indicator_enabled")
        val KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        val SCORE_BRAKE_THRESHOLD = doublePreferencesKey("score_braking_threshold")
        val SCORE_ACCEL_THRESHOLD = doublePreferencesKey("score_acceleration_threshold")
        val SCORE_ABRUPT_THRESHOLD = doublePreferencesKey("score_abruptness_threshold")
        val SCORE_BRAKE_HALFMARK = doublePreferencesKey("score_braking_halfmark")
        val SCORE_ACCEL_HALFMARK = doublePreferencesKey("score_acceleration_halfmark")
        val SCORE_ABRUPT_HALFMARK = doublePreferencesKey("score_abruptness_halfmark")
        val PILLION_BRAKE_THRESHOLD = doublePreferencesKey("pillion_score_braking_threshold")
        val PILLION_ACCEL_THRESHOLD = doublePreferencesKey("pillion_score_acceleration_threshold")
        val PILLION_ABRUPT_THRESHOLD = doublePreferencesKey("pillion_score_abruptness_threshold")
        val PILLION_BRAKE_HALFMARK = doublePreferencesKey("pillion_score_braking_halfmark")
        val PILLION_ACCEL_HALFMARK = doublePreferencesKey("pillion_score_acceleration_halfmark")
        val PILLION_ABRUPT_HALFMARK = doublePreferencesKey("pillion_score_abruptness_halfmark")
        val PILLION_NAMES = stringPreferencesKey("pillion_names") // JSON list of names
        val SHARE_PUBLISH_SECONDS = intPreferencesKey("share_publish_seconds")
        val DESTINATIONS = stringPreferencesKey("destinations") // JSON list of DestinationPreset
        val LIVE_CAR_ESTIMATE = booleanPreferencesKey("live_car_estimate")
        val WEATHER_ENABLED = booleanPreferencesKey("weather_enabled")
        val APP_LOCK = booleanPreferencesKey("app_lock")
        val ONBOARDING_SEEN = booleanPreferencesKey("onboarding_seen")
        val UPDATE_DISMISSED_VERSION = intPreferencesKey("update_dismissed_version_code")
    }
}
