package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.service.ChecklistRow
import gr.ixbera.qikstart.domain.service.ServiceHistory
import gr.ixbera.qikstart.domain.service.ServiceItem
import gr.ixbera.qikstart.domain.service.ServiceLog
import gr.ixbera.qikstart.domain.service.ServiceRecord
import gr.ixbera.qikstart.domain.service.ServiceState
import gr.ixbera.qikstart.domain.service.ServiceStatus
import gr.ixbera.qikstart.domain.service.ServiceVisit

// Everything the service screen renders.
data class ServiceUiState(
    val statuses: List<ServiceStatus> = emptyList(),
    val items: List<ServiceItem> = emptyList(),
    val records: List<ServiceRecord> = emptyList(),
    val visits: List<ServiceVisit> = emptyList(),
    val garages: List<String> = emptyList(),
    val currentOdometerKm: Double? = null,
    // Capture time of the reading behind the odometer.
    val latestReadingAtMs: Long? = null,
) {
    /**
     * Rebuilt on each read. If two items share an id, the later item's name wins.
     */
    val itemNames: Map<Long, String> get() = items.associate { it.id to it.name }

    /** The per-item logbook for the history view. */
    val history: ServiceHistory get() = ServiceLog.history(records, visits, items)

    /** The grouped checklist for the Log home. */
    val checklist: List<ChecklistRow> get() = ServiceLog.checklist(items, records)

    /**
     * Overdue items count as due too, and every other state is left out. This is recomputed on
     * each read.
     */
    val dueCount: Int
        get() = statuses.count {
            it.state == ServiceState.DUE || it.state == ServiceState.OVERDUE
        }
}
