package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.FuelEntryEntity

import kotlinx.coroutines.flow.FlowCollector

public class SettingsViewModelSpecialMap5Collector(
	collector: FlowCollector<Double?>,
) : FlowCollector<List<FuelEntryEntity>> {
	private val collector: FlowCollector<Double?>

	init {
	   this.collector = collector
	}

	// Emits the price of the most recent fill-up, or null when there are no entries.
	public override suspend fun emit(value: List<FuelEntryEntity>) {
	   // On equal filledAtEpochMs the first such entry in list order wins; an empty list gives
	   // null.
	   collector.emit(value.maxByOrNull { it.filledAtEpochMs }?.pricePerLitre)
	}
}
