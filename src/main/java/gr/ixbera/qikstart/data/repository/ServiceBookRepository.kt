package gr.ixbera.qikstart.data.repository

import gr.ixbera.qikstart.data.local.OdometerReadingEntity
import gr.ixbera.qikstart.data.local.ServiceItemEntity
import gr.ixbera.qikstart.data.local.ServiceRecordEntity
import gr.ixbera.qikstart.data.local.ServiceSessionEntity
import gr.ixbera.qikstart.domain.service.OdometerReading
import gr.ixbera.qikstart.domain.service.ServiceItem
import gr.ixbera.qikstart.domain.service.ServiceRecord
import gr.ixbera.qikstart.domain.service.ServiceVisit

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
