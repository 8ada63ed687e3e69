/*
 * Immutable view of service statuses plus the latest odometer reading; dueCount is recomputed from
 * statuses on each access.
 */
package gr.ixbera.qikstart.ui.screens.settings

import gr.ixbera.qikstart.domain.service.ServiceState
import gr.ixbera.qikstart.domain.service.ServiceStatus

data class ServiceDueUi(
    val statuses: List<ServiceStatus> = emptyList(),
    val currentOdometerKm: Double? = null,
    val latestReadingAtMs: Long? = null,
) {
    val dueCount: Int
        get() {
            // Counts both DUE and OVERDUE; an empty list gives 0.
            return statuses.count { status ->
                status.state == ServiceState.DUE || status.state == ServiceState.OVERDUE
            }
        }
}
