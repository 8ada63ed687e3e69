package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.VehicleEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Cold flow over list state.
internal class VehicleFlow(private val upstream: Flow<List<VehicleEntity>>) : Flow<VehicleEntity?> {
    /**
     * Cold: each collect starts a fresh upstream collection with its own collector.
     */
    override suspend fun collect(collector: FlowCollector<VehicleEntity?>) = upstream.collect(VehicleFlowCollector(collector))
}
