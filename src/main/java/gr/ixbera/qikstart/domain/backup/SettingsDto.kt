package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

/**
 * Backup snapshot of the app settings. Every field has a default, so a backup
 * that lacks a field still decodes.
 */
@Serializable
data class SettingsDto(
    val autoEndStationarySeconds: Int = 15 * 60,
    val autoEndDistanceMetres: Int = 500,
    val autoEndUndoSeconds: Int = 60,
    val indicatorEnabled: Boolean = false,
    val keepScreenOn: Boolean = false,
    /** Id of the active vehicle, or null for none. */
    val activeVehicleId: Long? = null,
    val scoreBrakingThreshold: Double = 2.0,
    val scoreAccelerationThreshold: Double = 1.5,
    val scoreAbruptnessThreshold: Double = 1.0,
    val scoreBrakingHalfMark: Double = 40.0,
    val scoreAccelerationHalfMark: Double = 70.0,
    val scoreAbruptnessHalfMark: Double = 200.0,
    val pillionNames: List<String> = emptyList(),
    // Nullable fields below default to null when the backup doesn't contain them.
    val pillionScoreBrakingThreshold: Double? = null,
    val pillionScoreAccelerationThreshold: Double? = null,
    val pillionScoreAbruptnessThreshold: Double? = null,
    val pillionScoreBrakingHalfMark: Double? = null,
    val pillionScoreAccelerationHalfMark: Double? = null,
    val pillionScoreAbruptnessHalfMark: Double? = null,
    val liveCarEstimate: Boolean? = null,
    val weatherEnabled: Boolean? = null,
)
