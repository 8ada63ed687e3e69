package gr.ixbera.qikstart.ui.screens.settings

import gr.ixbera.qikstart.domain.service.ServiceState
import gr.ixbera.qikstart.domain.service.ServiceStatus

public data class ServiceDueUi(
  public val statuses: List<ServiceStatus> = emptyList(),
  public val currentOdometerKm: Double? = null,
  public val latestReadingAtMs: Long? = null,
) {
  public val dueCount: Int
    public get() {
      // DUE and OVERDUE are counted together and every other state is left out. An empty list
      // gives 0.
      return statuses.count { status ->
        status.state === ServiceState.DUE || status.state === ServiceState.OVERDUE
      }
    }
}
