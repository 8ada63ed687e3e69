package gr.ixbera.qikstart.data.repository

import gr.ixbera.qikstart.domain.service.OdometerReading
import gr.ixbera.qikstart.domain.service.ServiceBook
import gr.ixbera.qikstart.domain.service.ServiceHistory
import gr.ixbera.qikstart.domain.service.ServiceItem
import gr.ixbera.qikstart.domain.service.ServiceLog
import gr.ixbera.qikstart.domain.service.ServiceRecord
import gr.ixbera.qikstart.domain.service.ServiceVisit

/**
 * The context a vehicle's service log needs, read together: its items, its entries, its visits
 * and its readings.
 */
data class ServiceLogData(
    val items: List<ServiceItem>,
    val records: List<ServiceRecord>,
    val visits: List<ServiceVisit>,
    /** Every reading recorded for the vehicle. */
    val readings: List<OdometerReading>,
) {
    /** The service history built from the records, visits and items. */
    val history: ServiceHistory
        get() = ServiceLog.history(records, visits, items)

    /** The current odometer; null if unknown. */
    val currentOdometerKm
        get() = ServiceBook.currentOdometerKm(readings, visits)

    /** The most recent odometer reading. */
    val latestReading
        get() = ServiceBook.latestReading(readings)

    /** The garages named in the visits. */
    val garages: List<String>
        get() = ServiceLog.garagesOf(visits)
}
