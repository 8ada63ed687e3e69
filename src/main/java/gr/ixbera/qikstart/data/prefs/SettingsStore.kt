package gr.ixbera.qikstart.data.prefs

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import gr.ixbera.qikstart.domain.backup.SettingsDto
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.domain.scoring.RideScoring.ScoringConfig
import gr.ixbera.qikstart.domain.scoring.RideScoring.Threshold
import gr.ixbera.qikstart.domain.share.PublishCadence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Device-local settings backed by Preferences DataStore. Raw primitives are stored and mapped
 * to domain types such as [AutoEndConfig] here.
 */
class SettingsStore(private val context: Context) {

    /**
     * Supplies the per-field fallbacks used when a key has never been written.
     */
    private val defaults = AutoEndConfig()

    /**
     * Each missing key falls back to its own default independently, so a partly written config
     * still yields a full AutoEndConfig. A stored 5 minutes reads back as 300 seconds.
     */
    val autoEndConfig: Flow<AutoEndConfig> = context.dataStore.data.map { p ->
        AutoEndConfig(
            // Stored as whole minutes.
            stationarySeconds = p[Keys.STATIONARY_MINUTES]?.let { it * 60 } ?: defaults.stationarySeconds,
            maxDistanceMetres = (p[Keys.DISTANCE_METRES] ?: defaults.maxDistanceMetres.toInt()).toFloat(),
            undoSeconds = p[Keys.UNDO_SECONDS] ?: defaults.undoSeconds,
        )
    }

    /** The active vehicle id, or null if none is set. */
    val activeVehicleId: Flow<Long?> = context.dataStore.data.map { p -> p[Keys.ACTIVE_VEHICLE_ID]?.toLong() }

    /** Whether the ride indicator is enabled. */
    val indicatorEnabled: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.INDICATOR_ENABLED] ?: false }

    /** Whether to keep the screen on. */
    val keepScreenOn: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.KEEP_SCREEN_ON] ?: false }

    /** How often live sharing publishes. */
    val publishCadence: Flow<PublishCadence> =
        context.dataStore.data.map { p -> PublishCadence.fromSeconds(p[Keys.SHARE_PUBLISH_SECONDS]) }

    /** The user's scoring thresholds. */
    val scoringConfig: Flow<ScoringConfig> = context.dataStore.data.map { p ->
        ScoringConfig(
            braking = Threshold(
                threshold = p[Keys.SCORE_BRAKE_THRESHOLD] ?: ScoringConfig.DEFAULT.braking.threshold,
                halfMark = p[Keys.SCORE_BRAKE_HALFMARK] ?: ScoringConfig.DEFAULT.braking.halfMark,
            ),
            acceleration = Threshold(
                threshold = p[Keys.SCORE_ACCEL_THRESHOLD] ?: ScoringConfig.DEFAULT.acceleration.threshold,
                halfMark = p[Keys.SCORE_ACCEL_HALFMARK] ?: ScoringConfig.DEFAULT.acceleration.halfMark,
            ),
            abruptness = Threshold(
                threshold = p[Keys.SCORE_ABRUPT_THRESHOLD] ?: ScoringConfig.DEFAULT.abruptness.threshold,
                halfMark = p[Keys.SCORE_ABRUPT_HALFMARK] ?: ScoringConfig.DEFAULT.abruptness.halfMark,
            ),
        )
    }

    /** Scoring thresholds used for the pillion (rear-seat) phone. */
    val pillionScoringConfig: Flow<ScoringConfig> = context.dataStore.data.map { p ->
        ScoringConfig(
            braking = Threshold(
                threshold = p[Keys.PILLION_BRAKE_THRESHOLD] ?: ScoringConfig.DEFAULT_PILLION.braking.threshold,
                halfMark = p[Keys.PILLION_BRAKE_HALFMARK] ?: ScoringConfig.DEFAULT_PILLION.braking.halfMark,
            ),
            acceleration = Threshold(
                threshold = p[Keys.PILLION_ACCEL_THRESHOLD] ?: ScoringConfig.DEFAULT_PILLION.acceleration.threshold,
                halfMark = p[Keys.PILLION_ACCEL_HALFMARK] ?: ScoringConfig.DEFAULT_PILLION.acceleration.halfMark,
            ),
            abruptness = Threshold(
                threshold = p[Keys.PILLION_ABRUPT_THRESHOLD] ?: ScoringConfig.DEFAULT_PILLION.abruptness.threshold,
                halfMark = p[Keys.PILLION_ABRUPT_HALFMARK] ?: ScoringConfig.DEFAULT_PILLION.abruptness.halfMark,
            ),
        )
    }

    /** Saved pillion names. Empty when never set. */
    val pillionNames: Flow<List<String>> = context.dataStore.data.map { p ->
        p[Keys.PILLION_NAMES]?.let { json.decodeFromString(ListSerializer(String.serializer()), it) }
            ?: emptyList()
    }

    /**
     * Replaces the whole stored list. An empty list is written as "[]" and reads back as empty,
     * the same as never set.
     */
    suspend fun setPillionNames(names: List<String>) {
        context.dataStore.edit {
            it[Keys.PILLION_NAMES] = json.encodeToString(ListSerializer(String.serializer()), names)
        }
    }

    /** One-shot read of the current pillion names. */
    suspend fun pillionNamesNow(): List<String> = pillionNames.first()

    /**
     * Declared after the Flows that use it. Those lambdas only read it when collected, after
     * construction. Any initializer above this line that decoded eagerly would find it still null.
     * ignoreUnknownKeys lets stored JSON with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Saved destination presets. Empty when never set. */
    val destinations: Flow<List<DestinationPreset>> = context.dataStore.data.map { p ->
        p[Keys.DESTINATIONS]?.let { json.decodeFromString(ListSerializer(DestinationPreset.serializer()), it) }
            ?: emptyList()
    }

    /**
     * Replaces the whole list; this is not a merge with existing presets.
     */
    suspend fun setDestinations(presets: List<DestinationPreset>) {
        context.dataStore.edit {
            it[Keys.DESTINATIONS] = json.encodeToString(ListSerializer(DestinationPreset.serializer()), presets)
        }
    }

    /** One-shot read of the destination presets. */
    suspend fun destinationsNow(): List<DestinationPreset> = destinations.first()

    /** Whether the live car CO₂ estimate is shown. Off by default. */
    val liveCarEstimate: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.LIVE_CAR_ESTIMATE] ?: false }

    suspend fun setLiveCarEstimate(on: Boolean) {
        context.dataStore.edit { it[Keys.LIVE_CAR_ESTIMATE] = on }
    }

    /** One-shot read for readers that aren't collecting the Flow. */
    suspend fun liveCarEstimateNow(): Boolean = liveCarEstimate.first()

    /** Whether to record and show weather conditions for rides. Off by default. */
    val weatherEnabled: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.WEATHER_ENABLED] ?: false }

    suspend fun setWeatherEnabled(on: Boolean) {
        context.dataStore.edit { it[Keys.WEATHER_ENABLED] = on }
    }

    /** One-shot read for readers that aren't collecting the Flow. */
    suspend fun weatherEnabledNow(): Boolean = weatherEnabled.first()

    /** Whether the app requires device authentication on open. Off by default. */
    val appLock: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.APP_LOCK] ?: false }

    suspend fun setAppLock(on: Boolean) {
        context.dataStore.edit { it[Keys.APP_LOCK] = on }
    }

    /** One-shot read for readers that aren't collecting the Flow. */
    suspend fun appLockNow(): Boolean = appLock.first()

    /** Whether the first-run onboarding has been shown. Off by default. */
    val onboardingSeen: Flow<Boolean> = context.dataStore.data.map { p -> p[Keys.ONBOARDING_SEEN] ?: false }

    suspend fun setOnboardingSeen(seen: Boolean) {
        context.dataStore.edit { it[Keys.ONBOARDING_SEEN] = seen }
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
        context.dataStore.edit { it[Keys.UPDATE_DISMISSED_VERSION] = versionCode }
    }

    /** One-shot read for readers that aren't collecting the Flow. */
    suspend fun updateDismissedVersionNow(): Int = updateDismissedVersion.first()

    suspend fun setAutoEndConfig(config: AutoEndConfig) {
        // Seconds are truncated to whole minutes, so 150 s is stored as 2 and reads back as 120 s.
        // Only multiples of 60 round-trip exactly.
        context.dataStore.edit { p ->
            p[Keys.STATIONARY_MINUTES] = config.stationarySeconds / 60
            // The float distance is truncated, not rounded: 12.9 m is stored as 12 and reads back
            // as 12.0.
            p[Keys.DISTANCE_METRES] = config.maxDistanceMetres.toInt()
            p[Keys.UNDO_SECONDS] = config.undoSeconds
        }
    }

    suspend fun setActiveVehicleId(id: Long) {
        // The key is Int-typed, so the id is narrowed with toInt(). Only ids within Int range read
        // back unchanged.
        context.dataStore.edit { p ->
            p[Keys.ACTIVE_VEHICLE_ID] = id.toInt()
        }
    }

    suspend fun setIndicatorEnabled(on: Boolean) {
        context.dataStore.edit { it[Keys.INDICATOR_ENABLED] = on }
    }

    suspend fun setKeepScreenOn(on: Boolean) {
        context.dataStore.edit { it[Keys.KEEP_SCREEN_ON] = on }
    }

    /**
     * Stored as raw seconds and mapped back through PublishCadence.fromSeconds when read.
     */
    suspend fun setPublishCadence(cadence: PublishCadence) {
        context.dataStore.edit { it[Keys.SHARE_PUBLISH_SECONDS] = cadence.seconds }
    }

    /** Save the pillion's scoring config. */
    suspend fun setPillionScoringConfig(config: ScoringConfig) {
        // All six values go in one edit, so collectors never see braking updated without the
        // matching acceleration and abruptness values.
        context.dataStore.edit { p ->
            p[Keys.PILLION_BRAKE_THRESHOLD] = config.braking.threshold
            p[Keys.PILLION_BRAKE_HALFMARK] = config.braking.halfMark
            p[Keys.PILLION_ACCEL_THRESHOLD] = config.acceleration.threshold
            p[Keys.PILLION_ACCEL_HALFMARK] = config.acceleration.halfMark
            p[Keys.PILLION_ABRUPT_THRESHOLD] = config.abruptness.threshold
            p[Keys.PILLION_ABRUPT_HALFMARK] = config.abruptness.halfMark
        }
    }

    /**
     * Written in one edit for the same reason as the pillion config. These keys are separate from
     * the pillion keys, so the two configs never overwrite each other.
     */
    suspend fun setScoringConfig(config: ScoringConfig) {
        context.dataStore.edit { p ->
            p[Keys.SCORE_BRAKE_THRESHOLD] = config.braking.threshold
            p[Keys.SCORE_BRAKE_HALFMARK] = config.braking.halfMark
            p[Keys.SCORE_ACCEL_THRESHOLD] = config.acceleration.threshold
            p[Keys.SCORE_ACCEL_HALFMARK] = config.acceleration.halfMark
            p[Keys.SCORE_ABRUPT_THRESHOLD] = config.abruptness.threshold
            p[Keys.SCORE_ABRUPT_HALFMARK] = config.abruptness.halfMark
        }
    }

    /** One-shot read of the current scoring thresholds. */
    suspend fun scoringConfigNow(): ScoringConfig = scoringConfig.first()

    /** One-shot read of the pillion's scoring thresholds. */
    suspend fun pillionScoringConfigNow(): ScoringConfig = pillionScoringConfig.first()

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
     * takes the already-resolved [activeVehicleId]. When [destinations] is null the destination
     * presets are left untouched; a non-null list replaces them.
     */
    suspend fun restoreFrom(
        dto: SettingsDto,
        activeVehicleId: Long,
        destinations: List<DestinationPreset>? = null,
    ) {
        // One edit commits everything below together, so readers never see a partly restored
        // backup. Pillion scoring, pillion names, weather, app lock, onboarding and
        // dismissed-update keys are never touched here and keep their current values.
        context.dataStore.edit { p ->
            p[Keys.STATIONARY_MINUTES] = dto.stationarySeconds / 60
            p[Keys.DISTANCE_METRES] = dto.maxDistanceMetres.toInt()
            p[Keys.UNDO_SECONDS] = dto.undoSeconds
            p[Keys.INDICATOR_ENABLED] = dto.indicatorEnabled
            p[Keys.KEEP_SCREEN_ON] = dto.keepScreenOn
            p[Keys.SHARE_PUBLISH_SECONDS] = dto.publishSeconds
            // Narrowed to Int for the same reason as setActiveVehicleId.
            p[Keys.ACTIVE_VEHICLE_ID] = activeVehicleId.toInt()
            // A backup without scoring leaves the current thresholds as they are rather than
            // resetting them to defaults.
            dto.score?.let { s ->
                p[Keys.SCORE_BRAKE_THRESHOLD] = s.brakeThreshold
                p[Keys.SCORE_BRAKE_HALFMARK] = s.brakeHalfMark
                p[Keys.SCORE_ACCEL_THRESHOLD] = s.accelThreshold
                p[Keys.SCORE_ACCEL_HALFMARK] = s.accelHalfMark
                p[Keys.SCORE_ABRUPT_THRESHOLD] = s.abruptThreshold
                p[Keys.SCORE_ABRUPT_HALFMARK] = s.abruptHalfMark
            }
            // Null leaves the stored presets as they are; a non-null list, even an empty one,
            // replaces them.
            destinations?.let { p[Keys.DESTINATIONS] = json.encodeToString(ListSerializer(DestinationPreset.serializer()), it) }
            // A null value keeps the current setting; only a present value overwrites it.
            dto.liveCarEstimate?.let { p[Keys.LIVE_CAR_ESTIMATE] = it }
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
