package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.share.PublishCadence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Cold flow over cadence state.
internal class FastCadenceFlow(private val upstream: Flow<PublishCadence>) : Flow<Boolean> {
    /**
     * Cold: each collector gets its own upstream collection and bridging collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(FastCadenceFlowCollector(collector))
}
