package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.compare.CarResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ids are resolved in order; each lookup finishes before the next id is taken.
 */
internal class ArrivalFlow(
    private val source: Flow<Long?>,
    private val viewModel: RecordViewModel,
) : Flow<CarResult?> {
    override suspend fun collect(collector: FlowCollector<CarResult?>) {
        source.collect(ArrivalLookup(collector, viewModel))
    }
}
