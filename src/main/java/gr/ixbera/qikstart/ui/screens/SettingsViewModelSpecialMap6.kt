package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.repository.ServiceLogData
import gr.ixbera.qikstart.ui.screens.settings.ServiceDueUi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsViewModelSpecialMap6(
      private val upstream: Flow<ServiceLogData>,
) : Flow<ServiceDueUi> {
   public override suspend fun collect(collector: FlowCollector<ServiceDueUi>) {
      // Every ServiceLogData update is summarised again, so the due state follows each upstream
      // emission.
      upstream.collect(SettingsViewModelSpecialMap6Collector(collector))
   }
}
