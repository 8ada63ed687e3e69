package gr.ixbera.qikstart.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import gr.ixbera.qikstart.data.prefs.SettingsStore.Keys
import gr.ixbera.qikstart.domain.backup.SettingsDto
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Apply a restored [dto] to the given DataStore [preferences] in place.
 * Optional flags and destinations are only written when present;
 * pillion score values that are missing clear their keys.
 */
@Suppress("ComplexMethod")
internal fun applyRestoreFrom(
    preferences: MutablePreferences,
    dto: SettingsDto,
    activeVehicleId: Long,
    destinations: List<DestinationPreset>?,
) {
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
