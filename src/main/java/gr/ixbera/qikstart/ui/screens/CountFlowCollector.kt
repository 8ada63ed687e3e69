package gr.ixbera.qikstart.ui.screens

import kotlinx.coroutines.flow.FlowCollector

// Bridges list state to its count.
internal class CountFlowCollector(private val downstream: FlowCollector<Int>) : FlowCollector<List<*>> {
    /**
     * Emits every size, including zero and repeats, with nothing deduplicated.
     */
    override suspend fun emit(value: List<*>) = downstream.emit(value.size)
}
