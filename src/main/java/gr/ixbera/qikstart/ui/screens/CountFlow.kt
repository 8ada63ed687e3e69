package gr.ixbera.qikstart.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Cold flow over list state.
internal class CountFlow(private val upstream: Flow<List<*>>) : Flow<Int> {
    /**
     * Nothing runs until collected, and every list maps to one count.
     */
    override suspend fun collect(collector: FlowCollector<Int>) = upstream.collect(CountFlowCollector(collector))
}
