package gr.ixbera.qikstart.domain.backup

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Versioned backup envelope. Every field has a default, so keys missing from a backup fall back to it. */
@Serializable
data class Backup(
    val format: String = BackupFormat.FORMAT,
    val formatVersion: Int = BackupFormat.VERSION,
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

const val MAX_TEXT_LENGTH = 2000

/** The order of the values a motion row carries in its `v` list. */
val MOTION_FIELDS: List<String> = listOf(
    "accelXMin", "accelXMax", "accelXMean",
    "accelYMin", "accelYMax", "accelYMean",
    "accelZMin", "accelZMax", "accelZMean",
    "gyroXMin", "gyroXMax", "gyroXMean",
    "gyroYMin", "gyroYMax", "gyroYMean",
    "gyroZMin", "gyroZMax", "gyroZMean",
)

/**
 * ignoreUnknownKeys lets a file with extra fields still decode, so problems() can report its newer
 * format version instead of decoding failing outright. encodeDefaults writes every field, even
 * those left at their defaults.
 */
val BackupJson: Json = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Stops, points and motion rows are summed across all trips. destinations stays null when the file
 * has none, so that case stays distinct from an empty list.
 */
fun Backup.counts(): BackupCounts = BackupCounts(
    trips.size,
    trips.sumOf { it.stops.size },
    trips.sumOf { it.points.size },
    trips.sumOf { it.motion.size },
    fuel.size,
    vehicle != null,
    serviceItems.size,
    serviceRecords.size,
    serviceSessions.size,
    odometerReadings.size,
    destinations?.size,
)

/** Everything in the file that cannot be restored as it stands. An empty list says the file is usable. */
fun Backup.problems(): List<String> {
    // Every check runs and adds its message, so one call lists all problems instead of stopping at
    // the first.
    val out = mutableListOf<String>()

    // The length must exceed 2000 to fail, so exactly 2000 characters pass and 2001 fail. A null
    // string always passes.
    fun textTooLong(s: String?): Boolean = s != null && s.length > MAX_TEXT_LENGTH

    /** Null when the coordinate is usable or absent, otherwise a description of what is wrong. */
    fun offEarth(lat: Double?, lon: Double?): String? {
        // A coordinate with either half null is treated as absent, not as a problem.
        if (lat == null || lon == null) return null
        // NaN would fail the range test below anyway, but this check runs first so non-numbers get
        // their own message.
        if (!lat.isFinite() || !lon.isFinite()) return "a coordinate that is not a number ($lat, $lon)"
        if (lat in -90.0..90.0 && lon in -180.0..180.0) return null
        return "a coordinate off the earth ($lat, $lon)"
    }

    if (format != BackupFormat.FORMAT) {
        out += "This is not a QikStart backup (it says \"$format\")."
    }
    // Format versions 1 to 5 are accepted.
    if (formatVersion > BackupFormat.VERSION) {
        out += "This backup is from a newer version of the app (format $formatVersion, this build reads 5). Update the app first."
    }
    if (formatVersion < 1) {
        out += "The backup does not name a format version."
    }

    for (trip in trips) {
        val endedAt = trip.endedAtEpochMs
        if (endedAt != null && endedAt < trip.startedAtEpochMs) {
            out += "Ride starting ${trip.startedAtEpochMs} ends before it begins."
        }
        if (trip.startedAtEpochMs <= 0L) {
            out += "A ride has a start time of ${trip.startedAtEpochMs}."
        }
        // NaN is not below zero, so the isFinite test is what catches NaN and infinities here.
        if (trip.distanceMetres < 0.0 || !trip.distanceMetres.isFinite()) {
            out += "Ride starting ${trip.startedAtEpochMs} has negative distance."
        }
        if (trip.maxSpeedKmh < 0.0 || trip.avgSpeedKmh < 0.0 ||
            !trip.maxSpeedKmh.isFinite() || !trip.avgSpeedKmh.isFinite()
        ) {
            out += "Ride starting ${trip.startedAtEpochMs} has a speed that cannot be real."
        }
        if (textTooLong(trip.note)) {
            // The note is not null here, because textTooLong returned true.
            out += "A ride note is ${trip.note!!.length} characters long; the limit is 2000."
        }
        if (textTooLong(trip.pillionName) || textTooLong(trip.destName)) {
            out += "Ride starting ${trip.startedAtEpochMs} has a name longer than 2000 characters."
        }

        for (point in trip.points) {
            offEarth(point.lat, point.lon)?.let {
                out += "A route point at ${point.at} in the ride starting ${trip.startedAtEpochMs} has $it."
            }
            // Speeds are Float, so this checks for 0f rather than 0.0.
            if (!point.speedMps.isFinite() || point.speedMps < 0f) {
                out += "A route point at ${point.at} has a speed of ${point.speedMps}."
            }
        }

        for (stop in trip.stops) {
            offEarth(stop.lat, stop.lon)?.let {
                out += "A stop at ${stop.at} in the ride starting ${trip.startedAtEpochMs} has $it."
            }
            if (stop.durationSeconds < 0L) {
                out += "A stop at ${stop.at} has a negative duration."
            }
            if (textTooLong(stop.label)) {
                out += "A stop label is longer than 2000 characters."
            }
        }

        for (event in trip.events) {
            offEarth(event.lat, event.lon)?.let {
                out += "A riding event at ${event.at} in the ride starting ${trip.startedAtEpochMs} has $it."
            }
            if (!event.magnitude.isFinite()) {
                out += "A riding event at ${event.at} has a magnitude that is not a number."
            }
        }

        for (row in trip.motion) {
            // v holds values in MOTION_FIELDS order. Values are checked for being finite only when
            // the count matches, so a wrong-length row gives one message.
            if (row.v.size != MOTION_FIELDS.size) {
                out += "A motion row at ${row.at} has ${row.v.size} values, expected ${MOTION_FIELDS.size}."
            } else if (row.v.any { !it.isFinite() }) {
                out += "A motion row at ${row.at} has a value that is not a number."
            }
            if (row.samples < 0 || row.gyroSamples < 0) {
                out += "A motion row at ${row.at} has a negative sample count."
            }
        }
    }

    for (topUp in fuel) {
        if (topUp.litres < 0.0 || topUp.odometerKm < 0.0) {
            out += "A top-up on ${topUp.filledAtEpochMs} has a negative figure."
        }
        if (!topUp.litres.isFinite() || !topUp.odometerKm.isFinite() ||
            !topUp.pricePerLitre.isFinite() || !topUp.totalCost.isFinite() ||
            topUp.pricePerLitre < 0.0 || topUp.totalCost < 0.0
        ) {
            out += "A top-up on ${topUp.filledAtEpochMs} has a price or total that cannot be real."
        }
        if (textTooLong(topUp.station) || textTooLong(topUp.note)) {
            out += "A top-up on ${topUp.filledAtEpochMs} has text longer than 2000 characters."
        }
    }

    for (item in serviceItems) {
        // A null interval counts as 0 and passes.
        if ((item.intervalKm ?: 0) < 0 || (item.intervalDays ?: 0) < 0) {
            out += "A service line \"${item.name}\" has a negative interval."
        }
        if (textTooLong(item.name)) {
            out += "A service line name is longer than 2000 characters."
        }
    }

    for (record in serviceRecords) {
        val cost = record.cost
        val odometerKm = record.odometerKm
        if (cost != null && cost < 0.0) {
            out += "A service job on ${record.atEpochMs} has a negative cost."
        }
        if (odometerKm != null && odometerKm < 0.0) {
            out += "A service job on ${record.atEpochMs} has a negative odometer."
        }
        if (odometerKm != null && !odometerKm.isFinite()) {
            out += "A service job on ${record.atEpochMs} has an odometer that is not a number."
        }
        if (cost != null && !cost.isFinite()) {
            out += "A service job on ${record.atEpochMs} has a cost that is not a number."
        }
        if (textTooLong(record.note)) {
            out += "A service job on ${record.atEpochMs} has a note that is too long."
        }
        val itemIndex = record.itemIndex
        // itemIndex and sessionIndex are positions in serviceItems and serviceSessions, so those
        // lists must keep their order. Valid values are 0 to size - 1; null means no link.
        if (itemIndex != null && (itemIndex < 0 || itemIndex >= serviceItems.size)) {
            out += "A service job on ${record.atEpochMs} points at service line $itemIndex, which the file does not contain."
        }
        val sessionIndex = record.sessionIndex
        if (sessionIndex != null && (sessionIndex < 0 || sessionIndex >= serviceSessions.size)) {
            out += "A service job on ${record.atEpochMs} points at visit $sessionIndex, which the file does not contain."
        }
    }

    for (session in serviceSessions) {
        if (session.atEpochMs <= 0L) {
            out += "A service visit has a date of ${session.atEpochMs}."
        }
        if (!session.odometerKm.isFinite() || session.odometerKm < 0.0) {
            out += "The service visit on ${session.atEpochMs} has an odometer of ${session.odometerKm}."
        }
        val cost = session.cost
        if (cost != null && (!cost.isFinite() || cost < 0.0)) {
            out += "The service visit on ${session.atEpochMs} has a cost that cannot be real."
        }
        if (session.createdAtEpochMs < 0L) {
            out += "The service visit on ${session.atEpochMs} was recorded at ${session.createdAtEpochMs}."
        }
        if (textTooLong(session.garage) || textTooLong(session.note)) {
            out += "The service visit on ${session.atEpochMs} has text longer than 2000 characters."
        }
    }

    for (reading in odometerReadings) {
        if (reading.readingKm < 0.0) {
            out += "An odometer reading on ${reading.atEpochMs} is negative."
        }
    }

    vehicle?.let { bike ->
        val year = bike.year
        // Both ends of the year range are included.
        if (year != null && year !in 1885..2100) {
            out += "The motorcycle's year is $year."
        }
        val tankLitres = bike.tankLitres
        if (tankLitres != null && (tankLitres < 0.0 || !tankLitres.isFinite())) {
            out += "The motorcycle's tank is $tankLitres litres."
        }
        if (textTooLong(bike.name) || textTooLong(bike.make) || textTooLong(bike.model)) {
            out += "The motorcycle's name, make or model is longer than 2000 characters."
        }
    }

    with(settings) {
        if (autoEndStationarySeconds < 0 || autoEndDistanceMetres < 0 || autoEndUndoSeconds < 0) {
            out += "The auto-end settings in this file are negative."
        }
        val calibration = listOf(
            scoreBrakingThreshold,
            scoreAccelerationThreshold,
            scoreAbruptnessThreshold,
            scoreBrakingHalfMark,
            scoreAccelerationHalfMark,
            scoreAbruptnessHalfMark,
        )
        if (calibration.any { !it.isFinite() || it <= 0.0 }) {
            out += "The scoring calibration in this file has a number that is not a positive value."
        }
        // Names are joined with ", ", so the separators count toward the limit. Two 999-character
        // names total 2000 and pass; two of 1000 total 2002 and fail.
        if (textTooLong(pillionNames.joinToString())) {
            out += "The pillion names in this file are longer than 2000 characters."
        }
    }

    for (destination in destinations.orEmpty()) {
        if (destination.name.isBlank()) {
            out += "A saved destination has no name."
        }
        if (destination.lat !in -90.0..90.0) {
            out += "Saved destination \"${destination.name}\" has latitude ${destination.lat}, which is off the earth."
        }
        if (destination.lon !in -180.0..180.0) {
            out += "Saved destination \"${destination.name}\" has longitude ${destination.lon}, which is off the earth."
        }
        if (!destination.lat.isFinite() || !destination.lon.isFinite()) {
            out += "Saved destination \"${destination.name}\" has a coordinate that is not a number."
        }
        if (textTooLong(destination.name) || textTooLong(destination.address)) {
            out += "Saved destination \"${destination.name}\" has text longer than 2000 characters."
        }
    }

    // This check comes last, after any per-record problems have been listed.
    if (counts().isEmpty) {
        out += "The backup contains nothing to restore."
    }
    return out
}

/** Parses a backup file, throwing [IllegalArgumentException] with a readable reason when it is not one. */
fun decodeBackup(text: String): Backup {
    // Any decoding failure is rethrown as IllegalArgumentException with the original as its cause.
    // When the failure has no message, the exception's class name is shown instead.
    val backup = runCatching { BackupJson.decodeFromString(Backup.serializer(), text) }
        .getOrElse { e ->
            throw IllegalArgumentException(
                "That file is not a QikStart backup: it is not JSON this app can read (${e.message ?: e.javaClass.simpleName}).",
                e,
            )
        }
    // Only the format tag is checked here. The version, ranges and cross-references are checked in
    // problems(), which this function does not call.
    require(backup.format == BackupFormat.FORMAT) {
        "This is not a QikStart backup (it says \"${backup.format}\")."
    }
    return backup
}
