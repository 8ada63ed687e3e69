package gr.ixbera.qikstart.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each upstream item is cast to Boolean, so the upstream must emit only Booleans.
 */
class SettingsViewModelSpecialMap4(
      private val upstream: Flow<*>,
) : Flow<Boolean> {
   public override suspend fun collect(collector: FlowCollector<Boolean>) {
      upstream.collect(SettingsViewModelSpecialMap4Collector(collector))
   }
}
