/*
 * Converts between the app's Room entities and the backup model in both directions. On export,
 * toBackup builds one Backup from row lists the caller has already loaded; it nests each trip's
 * child rows inside the trip and replaces the item and session keys of service records with list
 * indexes. On import, the per-type functions rebuild entities one at a time, taking the new parent
 * ids (vehicleId, tripId, itemId, sessionId) as arguments, so parents must be inserted first and
 * the ids Room returns passed down to their children. Motion rows are carried as a positional
 * value list, and both directions check its length against MOTION_FIELDS. Settings are gathered
 * separately by settingsFrom, which suspends while it reads the settings store.
 */
package gr.ixbera.qikstart.data.export

import gr.ixbera.qikstart.data.local.FuelEntryEntity
import gr.ixbera.qikstart.data.local.MotionSampleEntity
import gr.ixbera.qikstart.data.local.OdometerReadingEntity
import gr.ixbera.qikstart.data.local.RidingEventEntity
import gr.ixbera.qikstart.data.local.ServiceItemEntity
import gr.ixbera.qikstart.data.local.ServiceRecordEntity
import gr.ixbera.qikstart.data.local.ServiceSessionEntity
import gr.ixbera.qikstart.data.local.TripEntity
import gr.ixbera.qikstart.data.local.TripPointEntity
import gr.ixbera.qikstart.data.local.TripStopEntity
import gr.ixbera.qikstart.data.local.VehicleEntity
import gr.ixbera.qikstart.data.prefs.SettingsStore
import gr.ixbera.qikstart.domain.backup.Backup
import gr.ixbera.qikstart.domain.backup.DestinationDto
import gr.ixbera.qikstart.domain.backup.EventDto
import gr.ixbera.qikstart.domain.backup.FuelDto
import gr.ixbera.qikstart.domain.backup.MOTION_FIELDS
import gr.ixbera.qikstart.domain.backup.MotionDto
import gr.ixbera.qikstart.domain.backup.OdometerReadingDto
import gr.ixbera.qikstart.domain.backup.PointDto
import gr.ixbera.qikstart.domain.backup.ServiceItemDto
import gr.ixbera.qikstart.domain.backup.ServiceRecordDto
import gr.ixbera.qikstart.domain.backup.ServiceSessionDto
import gr.ixbera.qikstart.domain.backup.SettingsDto
import gr.ixbera.qikstart.domain.backup.StopDto
import gr.ixbera.qikstart.domain.backup.TripDto
import gr.ixbera.qikstart.domain.backup.VehicleDto
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.recording.AutoEndConfig
import gr.ixbera.qikstart.domain.scoring.RideScoring

/**
 * Entity <-> [Backup] conversion for the export/import feature.
 *
 * A trip's points/stops/events/motion rows are nested inside its [TripDto]; child rows whose
 * trip is not exported are left out. [trip]/[point]/etc. map back with a fresh `id = 0`,
 * letting Room assign new ones on import.
 */
object BackupCodec {

    /**
     * Each trip scans the full points, stops, events and motion lists for rows with its tripId, so
     * the work grows with trips times child rows, and child order follows the input lists. A child
     * whose tripId matches no exported trip is dropped without error. TripDto keeps the source
     * trip id, but trip() ignores it on import. Service records point to items and sessions by
     * position: with serviceItems ids [7, 12], itemId 12 becomes itemIndex 1, while itemId 5 gives
     * indexOfFirst -1 and becomes null. When serviceItems is left at its empty default, every
     * itemIndex is null.
     */
    fun toBackup(
        vehicle: VehicleEntity?,
        trips: List<TripEntity>,
        points: List<TripPointEntity>,
        stops: List<TripStopEntity>,
        events: List<RidingEventEntity>,
        motion: List<MotionSampleEntity>,
        fuel: List<FuelEntryEntity>,
        settings: SettingsDto,
        appVersion: String,
        exportedAtEpochMs: Long,
        serviceItems: List<ServiceItemEntity> = emptyList(),
        serviceRecords: List<ServiceRecordEntity> = emptyList(),
        serviceSessions: List<ServiceSessionEntity> = emptyList(),
        odometerReadings: List<OdometerReadingEntity> = emptyList(),
        destinations: List<DestinationPreset> = emptyList(),
    ): Backup = Backup(
        vehicle = vehicle?.toDto(),
        settings = settings,
        trips = trips.map { t ->
            TripDto(
                id = t.id,
                startedAtEpochMs = t.startedAtEpochMs,
                endedAtEpochMs = t.endedAtEpochMs,
                distanceMetres = t.distanceMetres,
                movingSeconds = t.movingSeconds,
                stoppedSeconds = t.stoppedSeconds,
                maxSpeedKmh = t.maxSpeedKmh,
                avgSpeedKmh = t.avgSpeedKmh,
                smoothnessScore = t.smoothnessScore,
                pillionName = t.pillionName,
                note = t.note,
                isOpen = t.isOpen,
                googleSec = t.googleSec,
                googleQueriedAt = t.googleQueriedAt,
                arrivedAt = t.arrivedAt,
                arrivedElapsedSeconds = t.arrivedElapsedSeconds,
                destName = t.destName,
                points = points.filter { it.tripId == t.id }
                    .map { PointDto(it.atEpochMs, it.latitude, it.longitude, it.speedMps) },
                stops = stops.filter { it.tripId == t.id }
                    .map { StopDto(it.startedAtEpochMs, it.durationSeconds, it.latitude, it.longitude, it.label) },
                events = events.filter { it.tripId == t.id }
                    .map { EventDto(it.kind, it.atEpochMs, it.latitude, it.longitude, it.magnitude, it.unit) },
                motion = motion.filter { it.tripId == t.id }.map { motionDto(it) },
            )
        },
        fuel = fuel.map { f ->
            FuelDto(
                filledAtEpochMs = f.filledAtEpochMs,
                odometerKm = f.odometerKm,
                litres = f.litres,
                pricePerLitre = f.pricePerLitre,
                totalCost = f.totalCost,
                isFullTank = f.isFullTank,
                station = f.station,
                note = f.note,
            )
        },
        serviceItems = serviceItems.map { serviceItemDto(it) },
        serviceSessions = serviceSessions.map { serviceSessionDto(it) },
        serviceRecords = serviceRecords.map { r ->
            ServiceRecordDto(
                // Items and sessions are referenced by their index in the exported lists;
                // null when the record has none or it is not among them.
                itemIndex = r.itemId?.let { id -> serviceItems.indexOfFirst { it.id == id }.takeIf { it >= 0 } },
                atEpochMs = r.atEpochMs,
                odometerKm = r.odometerKm,
                cost = r.cost,
                note = r.note,
                sessionIndex = r.sessionId?.let { id -> serviceSessions.indexOfFirst { it.id == id }.takeIf { it >= 0 } },
            )
        },
        odometerReadings = odometerReadings.map { OdometerReadingDto(atEpochMs = it.atEpochMs, readingKm = it.readingKm) },
        destinations = destinations.map { destinationDto(it) },
        exportedAtEpochMs = exportedAtEpochMs,
        appVersion = appVersion,
    )

    /**
     * Keeps the source id, whereas vehicle() resets it to 0 on import.
     */
    private fun VehicleEntity.toDto() = VehicleDto(
        id = id, name = name, kind = kind, make = make, model = model, year = year,
        engineCc = engineCc, tankLitres = tankLitres, odometerStartKm = odometerStartKm,
        tyreFront = tyreFront, tyreRear = tyreRear, serviceIntervalKm = serviceIntervalKm,
        isActive = isActive,
    )

    /**
     * Flattens [m]'s accel + gyro axis stats into a list in [MOTION_FIELDS] order.
     * [motion] converts back.
     */
    fun motionValues(m: MotionSampleEntity): List<Float> = listOf(
        m.accelXMin, m.accelXMax, m.accelXMean,
        m.accelYMin, m.accelYMax, m.accelYMean,
        m.accelZMin, m.accelZMax, m.accelZMean,
        m.gyroXMin, m.gyroXMax, m.gyroXMean,
        m.gyroYMin, m.gyroYMax, m.gyroYMean,
        m.gyroZMin, m.gyroZMax, m.gyroZMean,
    ).also { values ->
        // The list must stay in step with the fixed MOTION_FIELDS schema.
        check(values.size == MOTION_FIELDS.size) {
            "motionValues produced ${values.size} values, MOTION_FIELDS declares ${MOTION_FIELDS.size}"
        }
    }

    /**
     * The length check inside motionValues throws IllegalStateException if the entity's axis
     * fields and MOTION_FIELDS drift apart, so export fails instead of writing misaligned rows.
     */
    fun motionDto(m: MotionSampleEntity) = MotionDto(
        at = m.atEpochMs,
        samples = m.sampleCount,
        gyroSamples = m.gyroSampleCount,
        v = motionValues(m),
    )

    /**
     * id = 0 makes Room assign a fresh key, and the caller passes that new key as vehicleId to
     * trip, fuelEntry, serviceItem, serviceSession and odometerReading.
     */
    fun vehicle(d: VehicleDto) = VehicleEntity(
        id = 0, name = d.name, kind = d.kind, make = d.make, model = d.model, year = d.year,
        engineCc = d.engineCc, tankLitres = d.tankLitres, odometerStartKm = d.odometerStartKm,
        tyreFront = d.tyreFront, tyreRear = d.tyreRear,
        serviceIntervalKm = d.serviceIntervalKm, isActive = d.isActive,
    )

    /**
     * isOpen is always false whatever the backup says, so an imported trip never comes back as
     * still recording. A blank pillionName such as "  " becomes null, and null stays null. d.id is
     * not used.
     */
    fun trip(d: TripDto, vehicleId: Long) = TripEntity(
        id = 0,
        vehicleId = vehicleId, startedAtEpochMs = d.startedAtEpochMs, endedAtEpochMs = d.endedAtEpochMs,
        distanceMetres = d.distanceMetres, movingSeconds = d.movingSeconds, stoppedSeconds = d.stoppedSeconds,
        maxSpeedKmh = d.maxSpeedKmh, avgSpeedKmh = d.avgSpeedKmh, smoothnessScore = d.smoothnessScore,
        pillionName = d.pillionName?.takeIf { it.isNotBlank() }, note = d.note, isOpen = false,
        googleSec = d.googleSec, googleQueriedAt = d.googleQueriedAt, arrivedAt = d.arrivedAt,
        destName = d.destName, arrivedElapsedSeconds = d.arrivedElapsedSeconds,
    )

    /**
     * Passes no id, leaving it to the entity's default. tripId must be the key returned when the
     * enclosing TripDto's trip was inserted. The short DTO names map across here: at becomes
     * atEpochMs, and lat and lon become latitude and longitude.
     */
    fun point(d: PointDto, tripId: Long) = TripPointEntity(
        tripId = tripId, atEpochMs = d.at, latitude = d.lat,
        longitude = d.lon, speedMps = d.speedMps,
    )

    /**
     * The DTO's at becomes startedAtEpochMs. The label is copied unchanged, including null.
     */
    fun stop(d: StopDto, tripId: Long) = TripStopEntity(
        tripId = tripId, startedAtEpochMs = d.at, durationSeconds = d.durationSeconds,
        latitude = d.lat, longitude = d.lon, label = d.label,
    )

    /**
     * kind, magnitude and unit are copied as stored, with no check against known values.
     */
    fun event(d: EventDto, tripId: Long) = RidingEventEntity(
        tripId = tripId, kind = d.kind, atEpochMs = d.at, latitude = d.lat,
        longitude = d.lon, magnitude = d.magnitude, unit = d.unit,
    )

    /**
     * Inverse of [motionValues]: rebuilds a [MotionSampleEntity] from [d]'s positional [MotionDto.v].
     * Throws on an unexpected [MotionDto.v] arity rather than sliding the axes.
     */
    fun motion(d: MotionDto, tripId: Long): MotionSampleEntity {
        // Throws IllegalStateException for a row with, say, 17 or 19 values. Without this check,
        // 17 values would fail with an index error at v[17], and 19 would silently drop the last
        // value.
        check(d.v.size == MOTION_FIELDS.size) {
            "a motion row in the backup has ${d.v.size} values, expected ${MOTION_FIELDS.size}"
        }
        // Index i matches position i of motionValues: for example v[9] is gyroXMin and v[17] is
        // gyroZMean. Each value passes through toFloat() before it is stored.
        return MotionSampleEntity(
            tripId = tripId, atEpochMs = d.at, sampleCount = d.samples, gyroSampleCount = d.gyroSamples,
            accelXMin = d.v[0].toFloat(), accelXMax = d.v[1].toFloat(), accelXMean = d.v[2].toFloat(),
            accelYMin = d.v[3].toFloat(), accelYMax = d.v[4].toFloat(), accelYMean = d.v[5].toFloat(),
            accelZMin = d.v[6].toFloat(), accelZMax = d.v[7].toFloat(), accelZMean = d.v[8].toFloat(),
            gyroXMin = d.v[9].toFloat(), gyroXMax = d.v[10].toFloat(), gyroXMean = d.v[11].toFloat(),
            gyroYMin = d.v[12].toFloat(), gyroYMax = d.v[13].toFloat(), gyroYMean = d.v[14].toFloat(),
            gyroZMin = d.v[15].toFloat(), gyroZMax = d.v[16].toFloat(), gyroZMean = d.v[17].toFloat(),
        )
    }

    /**
     * No id is passed, so the entity's default applies. The row is tied to the vehicle through the
     * caller's vehicleId, because FuelDto carries none.
     */
    fun fuelEntry(d: FuelDto, vehicleId: Long) = FuelEntryEntity(
        vehicleId = vehicleId, filledAtEpochMs = d.filledAtEpochMs, odometerKm = d.odometerKm,
        litres = d.litres, pricePerLitre = d.pricePerLitre, totalCost = d.totalCost,
        isFullTank = d.isFullTank, station = d.station, note = d.note,
    )

    /**
     * Drops id and vehicleId. Records refer to items by their position in the exported list, so
     * that list's order is what itemIndex resolves against.
     */
    fun serviceItemDto(e: ServiceItemEntity) = ServiceItemDto(
        name = e.name, intervalKm = e.intervalKm, intervalDays = e.intervalDays, sortOrder = e.sortOrder,
    )

    /**
     * To turn ServiceRecordDto.itemIndex into an itemId, the caller needs the new id of the item
     * at each index, so items must be inserted before records.
     */
    fun serviceItem(d: ServiceItemDto, vehicleId: Long) = ServiceItemEntity(
        id = 0,
        vehicleId = vehicleId, name = d.name, intervalKm = d.intervalKm,
        intervalDays = d.intervalDays, sortOrder = d.sortOrder,
    )

    /**
     * itemId and sessionId are resolved by the caller from itemIndex and sessionIndex. A null in
     * either leaves the record unlinked, and sessionId defaults to null for callers that have no
     * sessions.
     */
    fun serviceRecord(d: ServiceRecordDto, vehicleId: Long, itemId: Long?, sessionId: Long? = null) = ServiceRecordEntity(
        id = 0,
        vehicleId = vehicleId,
        itemId = itemId,
        atEpochMs = d.atEpochMs, odometerKm = d.odometerKm, cost = d.cost, note = d.note,
        sessionId = sessionId,
    )

    /**
     * Drops id, as serviceItemDto does. The session's position in the exported list is the key
     * that sessionIndex uses.
     */
    fun serviceSessionDto(e: ServiceSessionEntity) = ServiceSessionDto(
        atEpochMs = e.atEpochMs, odometerKm = e.odometerKm, garage = e.garage,
        cost = e.cost, note = e.note, createdAtEpochMs = e.createdAtEpochMs,
    )

    /**
     * Must run before serviceRecord, so that the returned session key can be passed as its
     * sessionId.
     */
    fun serviceSession(d: ServiceSessionDto, vehicleId: Long) = ServiceSessionEntity(
        id = 0,
        vehicleId = vehicleId,
        atEpochMs = d.atEpochMs, odometerKm = d.odometerKm,
        garage = d.garage?.takeIf { it.isNotBlank() },  // same blank->null treatment as TripDto.pillionName
        cost = d.cost, note = d.note, createdAtEpochMs = d.createdAtEpochMs,
    )

    /**
     * Resets id to 0 so Room assigns a new key. The reading is tied to the vehicle only through
     * the vehicleId argument.
     */
    fun odometerReading(d: OdometerReadingDto, vehicleId: Long) = OdometerReadingEntity(
        id = 0,
        vehicleId = vehicleId,
        atEpochMs = d.atEpochMs,
        readingKm = d.readingKm,
    )

    /**
     * Straight copy in both directions; unlike the other mappings, `id` is kept as-is.
     */
    fun destinationDto(p: DestinationPreset) = DestinationDto(
        id = p.id, name = p.name, lat = p.lat, lon = p.lon,
        lastUsedAt = p.lastUsedAt, address = p.address,
    )

    /**
     * Unlike the other import mappings, takes no vehicle or trip id and produces a preset that is
     * not tied to either.
     */
    fun destination(d: DestinationDto) = DestinationPreset(
        id = d.id, name = d.name, lat = d.lat, lon = d.lon,
        lastUsedAt = d.lastUsedAt, address = d.address,
    )

    /**
     * Auto-end and scoring values come from the config objects passed in. Everything else is read
     * through the store's Now functions, which is why this suspends. When pillionScoring is null,
     * all six pillion threshold and half-mark fields are null. Settings are therefore snapshotted
     * once, when this is called, not when toBackup runs.
     */
    suspend fun settingsFrom(
        store: SettingsStore,
        autoEnd: AutoEndConfig,
        scoring: RideScoring.ScoringConfig,
        pillionScoring: RideScoring.ScoringConfig?,
    ) = SettingsDto(
        autoEndStationarySeconds = autoEnd.stationarySeconds,
        autoEndDistanceMetres = autoEnd.distanceFromStartMetres,
        autoEndUndoSeconds = autoEnd.undoSeconds,
        indicatorEnabled = store.indicatorEnabledNow(),
        keepScreenOn = store.keepScreenOnNow(),
        activeVehicleId = store.activeVehicleIdNow(),
        scoreBrakingThreshold = scoring.brakingThresholdMps2,
        scoreAccelerationThreshold = scoring.accelerationThresholdMps2,
        scoreAbruptnessThreshold = scoring.abruptnessThresholdMps3,
        scoreBrakingHalfMark = scoring.brakingHalfMarkRate,
        scoreAccelerationHalfMark = scoring.accelerationHalfMarkRate,
        scoreAbruptnessHalfMark = scoring.abruptnessHalfMarkRate,
        pillionNames = store.pillionNamesNow(),
        pillionScoreBrakingThreshold = pillionScoring?.brakingThresholdMps2,
        pillionScoreAccelerationThreshold = pillionScoring?.accelerationThresholdMps2,
        pillionScoreAbruptnessThreshold = pillionScoring?.abruptnessThresholdMps3,
        pillionScoreBrakingHalfMark = pillionScoring?.brakingHalfMarkRate,
        pillionScoreAccelerationHalfMark = pillionScoring?.accelerationHalfMarkRate,
        pillionScoreAbruptnessHalfMark = pillionScoring?.abruptnessHalfMarkRate,
        liveCarEstimate = store.liveCarEstimateNow(),
        weatherEnabled = store.weatherEnabledNow(),
    )
}
