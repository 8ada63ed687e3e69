package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.repository.DataSummary
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.recording.AutoEndConfig

/**
 * Everything the settings screen shows.
 */
data class SettingsOverview(
    val autoEnd: AutoEndConfig = AutoEndConfig(),
    val indicatorEnabled: Boolean = false,
    val keepScreenOn: Boolean = false,
    /** User-opted live estimate. */
    val liveCarEstimate: Boolean = false,
    /** Display name of the vehicle, null if none — Bike & Fuel row. */
    val vehicleName: String? = null,
    /** Configured fuel tank, null if unset — Bike & Fuel row. */
    val tankLitres: Double? = null,
    /** km between services, null if unset — Bike & Fuel row. */
    val serviceIntervalKm: Int? = null,
    /** Number of motorcycles in the Garage — Bike & Fuel row. */
    val garageSize: Int = 0,
    /** Fuel price of the last fill-up, null if none — Bike & Fuel row. */
    val lastFuelPrice: Double? = null,
    /** Sharing — fast public sharing consent. */
    val fastPublish: Boolean = false,
    /** Destinations — saved routes. */
    val destinations: List<DestinationPreset> = emptyList(),
    /** Most recent known notification permission state, null if not yet known. */
    val notificationsEnabled: Boolean? = null,
    /** Saved-data footprint. */
    val summary: DataSummary = DataSummary(0, 0, 0),
    val versionName: String = "0.44.0",
    val versionCode: Int = 55,
    /** True when a Maps key is configured. */
    val mapsKeyConfigured: Boolean = true
)
