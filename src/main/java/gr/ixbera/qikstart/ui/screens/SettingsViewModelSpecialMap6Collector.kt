package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.repository.ServiceLogData
import gr.ixbera.qikstart.domain.service.ServiceBook
import gr.ixbera.qikstart.ui.screens.settings.ServiceDueUi

import kotlinx.coroutines.flow.FlowCollector

public class SettingsViewModelSpecialMap6Collector(
	collector: FlowCollector<ServiceDueUi>,
) : FlowCollector<ServiceLogData> {
	private val collector: FlowCollector<ServiceDueUi>

	init {
	   this.collector = collector
	}

	public override suspend fun emit(data: ServiceLogData) {
	   // The clock is read only when upstream emits, so time-based due state does not move on its
	   // own. The same odometer value feeds both the summary and the UI.
	   collector.emit(ServiceDueUi(ServiceBook.summarise(data.items, data.records, data.currentOdometerKm, System.currentTimeMillis()), data.currentOdometerKm, data.latestReading?.atEpochMs))
	}
}
