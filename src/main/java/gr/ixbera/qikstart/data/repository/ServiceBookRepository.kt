package gr.ixbera.qikstart.data.repository

import gr.ixbera.qikstart.data.local.OdometerReadingEntity
import gr.ixbera.qikstart.data.local.ServiceBookDao
import gr.ixbera.qikstart.data.local.ServiceItemEntity
import gr.ixbera.qikstart.data.local.ServiceRecordEntity
import gr.ixbera.qikstart.data.local.ServiceSessionEntity
import gr.ixbera.qikstart.domain.service.OdometerReading
import gr.ixbera.qikstart.domain.service.OdometerSuggestion
import gr.ixbera.qikstart.domain.service.ServiceBook
import gr.ixbera.qikstart.domain.service.ServiceItem
import gr.ixbera.qikstart.domain.service.ServiceLog
import gr.ixbera.qikstart.domain.service.ServiceRecord
import gr.ixbera.qikstart.domain.service.ServiceVisit
import gr.ixbera.qikstart.domain.service.VisitDraft
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Service book data access over [ServiceBookDao]. The computation (`ServiceBook`, `ServiceLog`)
 * lives in the domain layer; driven-distance estimation is injected via [recordedDistanceBetween].
 */
class ServiceBookRepository(
    private val dao: ServiceBookDao,
    /** Recorded riding distance in metres between two epoch-ms times. */
    private val recordedDistanceBetween: suspend (fromMs: Long, toMs: Long) -> Double,
) {
    // Reactive views.
    fun observeItems(): Flow<List<ServiceItemEntity>> = dao.observeItems()
    fun observeRecords(): Flow<List<ServiceRecordEntity>> = dao.observeRecords()
    fun observeReadings(): Flow<List<OdometerReadingEntity>> = dao.observeReadings()

    /** Distinct garages across recorded jobs, via `ServiceLog.distinctGarages`. */
    fun observeGarages(): Flow<List<String>> = dao.observeGarages().map(ServiceLog::distinctGarages)

    /** The whole log (items + records + visits + readings) as domain models. */
    fun observeLog(): Flow<ServiceLogData> = combine(
        dao.observeItems(), dao.observeRecords(), dao.observeSessions(), dao.observeReadings(),
    ) { items, records, sessions, readings ->
        ServiceLogData(
            items = items.map { it.toDomain() },
            records = records.map { it.toDomain() },
            visits = sessions.map { it.toDomain() },
            readings = readings.map { it.toDomain() },
        )
    }

    /** Items + records + readings, as domain models. */
    fun observeBook(): Flow<ServiceBookData> = combine(
        dao.observeItems(), dao.observeRecords(), dao.observeReadings(),
    ) { items, records, readings ->
        ServiceBookData(
            items = items.map { it.toDomain() },
            records = records.map { it.toDomain() },
            readings = readings.map { it.toDomain() },
        )
    }

    /** Seed the standard items when there are no items yet (no-op otherwise). */
    suspend fun ensureSeeded(vehicleId: Long) {
        // The count takes no vehicleId, so an existing item for any vehicle skips seeding for this
        // one.
        if (dao.itemCount() > 0) return
        // sortOrder follows the standard list's order, starting at 0.
        ServiceBook.STANDARD_ITEM_NAMES.forEachIndexed { index, name ->
            dao.upsertItem(
                ServiceItemEntity(vehicleId = vehicleId, name = name, sortOrder = index),
            )
        }
    }

    /** Log an odometer reading. */
    suspend fun addReading(vehicleId: Long, readingKm: Double, atEpochMs: Long): Long =
        dao.insertReading(OdometerReadingEntity(vehicleId = vehicleId, atEpochMs = atEpochMs, readingKm = readingKm))

    /** Log a standalone service record (outside a guided visit); a blank note is stored as null. */
    suspend fun addRecord(
        vehicleId: Long,
        itemId: Long?,
        atEpochMs: Long,
        odometerKm: Double?,
        cost: Double?,
        note: String?,
    ): Long = dao.upsertRecord(
        ServiceRecordEntity(
            vehicleId = vehicleId,
            itemId = itemId,
            atEpochMs = atEpochMs,
            odometerKm = odometerKm,
            cost = cost,
            note = note?.takeIf { it.isNotBlank() },
        ),
    )

    /**
     * Save a whole guided service visit — its [ServiceSessionEntity] and the
     * [ServiceRecordEntity] jobs it produced — and return the session id. Validates the draft
     * first and throws [IllegalArgumentException] on a problem. [deleteVisit] reverses it.
     */
    suspend fun saveVisit(draft: VisitDraft, nowMs: Long = System.currentTimeMillis()): Long {
        // Validation runs before anything is built or written, so a rejected draft leaves the
        // database untouched. All problem messages are joined with spaces into one exception
        // message.
        val problems = ServiceLog.problems(draft, nowMs)
        require(problems.isEmpty()) { problems.joinToString(" ") { it.message } }
        // Garage and note are trimmed, and text that is empty after trimming becomes null.
        // addRecord, by contrast, keeps surrounding whitespace on a non-blank note.
        val session = ServiceSessionEntity(
            vehicleId = draft.vehicleId,
            atEpochMs = draft.atEpochMs,
            odometerKm = draft.odometerKm,
            garage = draft.garage?.trim()?.takeIf { it.isNotEmpty() },
            cost = draft.cost,
            note = draft.note?.trim()?.takeIf { it.isNotEmpty() },
            createdAtEpochMs = nowMs,
        )
        // Each job becomes its own record, using the job's own time, odometer and cost rather than
        // the session's values.
        val records = ServiceLog.jobsFor(draft).map { job ->
            ServiceRecordEntity(
                vehicleId = draft.vehicleId,
                itemId = job.itemId,
                atEpochMs = job.atEpochMs,
                odometerKm = job.odometerKm,
                cost = job.cost,
                note = job.note,
            )
        }
        // The session row and its job rows go to the DAO in one call. The id returned is the
        // session's, which deleteVisit takes.
        return dao.saveVisit(session, records)
    }

    /** Undo a guided visit: remove its jobs and the visit row itself. */
    suspend fun deleteVisit(visitId: Long) {
        // Jobs are removed before the visit row. If the second call fails, an empty visit remains
        // rather than records pointing at a missing visit.
        dao.deleteRecordsInSession(visitId)
        dao.deleteSessionById(visitId)
    }

    /** The owner edits an item's reminder thresholds in place. */
    suspend fun setInterval(itemId: Long, intervalKm: Int?, intervalDays: Int?) {
        dao.updateInterval(itemId, intervalKm = intervalKm, intervalDays = intervalDays)
    }

    /** The owner adds a custom item (e.g. transmission oil, clutch). */
    suspend fun addItem(vehicleId: Long, name: String, sortOrder: Int): Long =
        dao.upsertItem(ServiceItemEntity(vehicleId = vehicleId, name = name, sortOrder = sortOrder))

    suspend fun removeReading(reading: OdometerReadingEntity) {
        dao.deleteReading(reading)
    }

    suspend fun removeRecord(record: ServiceRecordEntity) {
        dao.deleteRecord(record)
    }

    /** Remove an item. */
    suspend fun removeItem(item: ServiceItemEntity) {
        dao.deleteItem(item)
    }

    /**
     * Estimated odometer now (last reading + driven distance since).
     * Null if no reading has ever been logged.
     */
    suspend fun odometerSuggestion(nowMs: Long): OdometerSuggestion? {
        // With no reading at all, no estimate is made, rather than counting from zero.
        val last = dao.latestReading() ?: return null
        val drive = recordedDistanceBetween(last.atEpochMs, nowMs)
        return ServiceBook.suggestOdometer(last.readingKm, drive)
    }

    /**
     * These are one-shot reads, unlike the observe flows, which keep emitting on every change.
     */
    suspend fun itemsOnce() = dao.itemsOnce()
    suspend fun recordsOnce() = dao.recordsOnce()
    suspend fun sessionsOnce() = dao.sessionsOnce()
    suspend fun readingsOnce() = dao.readingsOnce()

    /** Delete all records, visits, items and readings of the service book. */
    suspend fun deleteAll() {
        // Records go first, so none outlives the visit or item it refers to. Readings are
        // independent of the rest.
        dao.deleteAllRecords()
        dao.deleteAllSessions()
        dao.deleteAllItems()
        dao.deleteAllReadings()
    }
}

/**
 * Conversions live here so no row shape leaks past the data layer.
 */

private fun ServiceItemEntity.toDomain() = ServiceItem(id, name, intervalKm, intervalDays, sortOrder)

private fun ServiceRecordEntity.toDomain() =
    ServiceRecord(id, itemId, atEpochMs, odometerKm, cost, note, sessionId)

/**
 * Session rows become ServiceVisit. Arguments here are positional, so reordering either class's
 * fields must be matched in these mappers.
 */
private fun ServiceSessionEntity.toDomain() =
    ServiceVisit(id, atEpochMs, odometerKm, garage, cost, note, createdAtEpochMs)

private fun OdometerReadingEntity.toDomain() =
    OdometerReading(id, atEpochMs, readingKm)
