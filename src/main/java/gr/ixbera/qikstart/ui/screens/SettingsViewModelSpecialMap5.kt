package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.FuelEntryEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsViewModelSpecialMap5(
      private val upstream: Flow<List<FuelEntryEntity>>,
) : Flow<Double?> {
   public override suspend fun collect(collector: FlowCollector<Double?>) {
      // Each upstream list produces one emission: the latest fill-up price, or null.
      upstream.collect(SettingsViewModelSpecialMap5Collector(collector))
   }
}
