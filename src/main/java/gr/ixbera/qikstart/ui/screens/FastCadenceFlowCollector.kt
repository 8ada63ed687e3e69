package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.share.PublishCadence

import kotlinx.coroutines.flow.FlowCollector

// Bridges cadence state to FAST.
internal class FastCadenceFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<PublishCadence> {
    /**
     * Any cadence other than FAST maps to false, and repeats are emitted unchanged.
     */
    override suspend fun emit(value: PublishCadence) = downstream.emit(value == PublishCadence.FAST)
}
