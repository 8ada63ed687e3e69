package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable

/** Versioned backup envelope. Every field has a default, so keys missing from a backup fall back to it. */
@Serializable
data class Backup(
    val format: String = "qikstart-backup",
    val formatVersion: Int = 5,
    val exportedAtEpochMs: Long = 0,
    val appVersion: String = "",
    val vehicle: VehicleDto? = null,
    val settings: SettingsDto = SettingsDto(),
    val trips: List<TripDto> = emptyList(),
    val fuel: List<FuelDto> = emptyList(),
    val serviceItems: List<ServiceItemDto> = emptyList(),
    val serviceRecords: List<ServiceRecordDto> = emptyList(),
    val serviceSessions: List<ServiceSessionDto> = emptyList(),
    val odometerReadings: List<OdometerReadingDto> = emptyList(),
    // Absent -> null, unlike the other lists.
    val destinations: List<DestinationDto>? = null,
)
