package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.VehicleEntity

import kotlinx.coroutines.flow.FlowCollector

// Bridges list state to one vehicle.
internal class VehicleFlowCollector(private val downstream: FlowCollector<VehicleEntity?>) : FlowCollector<List<VehicleEntity>> {
    /**
     * An empty list emits null, and with several vehicles only the first is kept.
     */
    override suspend fun emit(value: List<VehicleEntity>) = downstream.emit(value.firstOrNull())
}
