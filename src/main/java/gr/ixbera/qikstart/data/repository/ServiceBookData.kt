/*
 * Bundles service items, records and odometer readings into one value, deriving the current
 * odometer and latest reading from the readings through ServiceBook.
 */
package gr.ixbera.qikstart.data.repository

import gr.ixbera.qikstart.domain.service.OdometerReading
import gr.ixbera.qikstart.domain.service.ServiceBook
import gr.ixbera.qikstart.domain.service.ServiceItem
import gr.ixbera.qikstart.domain.service.ServiceRecord

/** The whole maintenance picture, read together. */
data class ServiceBookData(
    val items: List<ServiceItem>,
    val records: List<ServiceRecord>,
    val readings: List<OdometerReading>,
) {
    /**
     * A getter, so it is recomputed from readings on each access rather than stored.
     */
    val currentOdometerKm: Double? get() = ServiceBook.currentOdometerKm(readings)
    val latestReading: OdometerReading? get() = ServiceBook.latestReading(readings)
}
