/*
 * Declares Room queries over the service book's four tables: catalogue items, service records,
 * visit sessions and odometer readings. Each table gets an observing Flow that re-emits when the
 * table changes, a one-shot suspend read, an insert that replaces on key conflict, a delete and a
 * count. saveVisit is the only method with a body. It inserts the session and then writes each job
 * stamped with the new session id, all in one transaction. Deleting an item or a session removes
 * dependent records through the schema's cascades.
 */
package gr.ixbera.qikstart.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Data access for the Service Book.
 */
@Dao
interface ServiceBookDao {
    // --- Catalogue ---------------------------------------------------------------------
    @Query("SELECT * FROM service_items ORDER BY sortOrder, name")
    fun observeItems(): Flow<List<ServiceItemEntity>>

    /**
     * Same ordering as observeItems: sortOrder first, with name breaking ties between equal
     * sortOrder values.
     */
    @Query("SELECT * FROM service_items ORDER BY sortOrder, name")
    suspend fun itemsOnce(): List<ServiceItemEntity>

    /**
     * Returns the written row's id. With REPLACE, a row already holding the same primary key is
     * overwritten instead of raising a conflict error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertItem(item: ServiceItemEntity): Long

    @Query("DELETE FROM service_items")
    suspend fun deleteAllItems()

    @Query("SELECT COUNT(*) FROM service_items")
    suspend fun itemCount(): Int

    /** Revise a catalogue item's suggested intervals. */
    @Query("UPDATE service_items SET intervalKm = :intervalKm, intervalDays = :intervalDays WHERE id = :id")
    suspend fun updateInterval(id: Long, intervalKm: Int?, intervalDays: Int?)

    /** Drop one catalogue entry. Its records cascade with it. */
    @Delete
    suspend fun deleteItem(item: ServiceItemEntity)

    // --- Service records ---------------------------------------------------------------
    @Query("SELECT * FROM service_records ORDER BY atEpochMs DESC, id DESC")
    fun observeRecords(): Flow<List<ServiceRecordEntity>>

    /**
     * There is no ORDER BY here, unlike observeRecords, so row order is unspecified and callers
     * that need order must sort.
     */
    @Query("SELECT * FROM service_records")
    suspend fun recordsOnce(): List<ServiceRecordEntity>

    // --- Service sessions (visits) -----------------------------------------------------
    @Query("SELECT * FROM service_sessions ORDER BY atEpochMs DESC, id DESC")
    fun observeSessions(): Flow<List<ServiceSessionEntity>>

    @Query("SELECT * FROM service_sessions")
    suspend fun sessionsOnce(): List<ServiceSessionEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: ServiceSessionEntity): Long

    @Delete
    suspend fun deleteSession(session: ServiceSessionEntity)

    /**
     * Deletes by key without loading the entity first. Its line items go too through the sessionId
     * cascade.
     */
    @Query("DELETE FROM service_sessions WHERE id = :id")
    suspend fun deleteSessionById(id: Long)

    /**
     * Every garage ever entered on a visit, for autocomplete — newest visit first, repeats
     * included (ServiceLog.distinctGarages drops them).
     */
    @Query("SELECT garage FROM service_sessions WHERE garage IS NOT NULL AND garage != '' ORDER BY atEpochMs DESC, id DESC")
    fun observeGarages(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRecord(record: ServiceRecordEntity): Long

    /** A visit's header + its line items land together, or not at all — never an orphan header. */
    @Transaction
    suspend fun saveVisit(session: ServiceSessionEntity, jobs: List<ServiceRecordEntity>): Long {
        // The session is inserted first so its generated id exists before any job refers to it.
        val sessionId = insertSession(session)
        // copy overwrites any sessionId the caller set, so every job joins this visit. A job whose
        // id is already stored is replaced and moved into this session.
        jobs.forEach { upsertRecord(it.copy(sessionId = sessionId)) }
        return sessionId
    }

    @Delete
    suspend fun deleteRecord(record: ServiceRecordEntity)

    @Query("SELECT COUNT(*) FROM service_records")
    suspend fun recordCount(): Int

    @Query("DELETE FROM service_records")
    suspend fun deleteAllRecords()

    @Query("SELECT COUNT(*) FROM service_sessions")
    suspend fun sessionCount(): Int

    @Query("DELETE FROM service_sessions")
    suspend fun deleteAllSessions()

    /** Deletes a visit's line items. */
    @Query("DELETE FROM service_records WHERE sessionId = :sessionId")
    suspend fun deleteRecordsInSession(sessionId: Long)

    // --- Odometer timeline -------------------------------------------------------------
    @Query("SELECT * FROM odometer_readings ORDER BY atEpochMs")
    fun observeReadings(): Flow<List<OdometerReadingEntity>>

    /**
     * Oldest reading first, the same order as observeReadings.
     */
    @Query("SELECT * FROM odometer_readings ORDER BY atEpochMs")
    suspend fun readingsOnce(): List<OdometerReadingEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReading(reading: OdometerReadingEntity): Long

    @Delete
    suspend fun deleteReading(reading: OdometerReadingEntity)

    @Query("SELECT COUNT(*) FROM odometer_readings")
    suspend fun readingCount(): Int

    @Query("DELETE FROM odometer_readings")
    suspend fun deleteAllReadings()

    /** The newest reading by date. */
    @Query("SELECT * FROM odometer_readings ORDER BY atEpochMs DESC LIMIT 1")
    suspend fun latestReading(): OdometerReadingEntity?
}
