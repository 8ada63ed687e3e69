package gr.ixbera.qikstart.ui.screens

import kotlinx.coroutines.flow.FlowCollector

public class SettingsViewModelSpecialMap4Collector(
	collector: FlowCollector<Boolean>,
) : FlowCollector<Any?> {
	private val collector: FlowCollector<Boolean>

	init {
	   this.collector = collector
	}

	public override suspend fun emit(value: Any?) {
	   // A null or non-Boolean value throws here, which ends collection with that error.
	   collector.emit(value as Boolean)
	}
}
