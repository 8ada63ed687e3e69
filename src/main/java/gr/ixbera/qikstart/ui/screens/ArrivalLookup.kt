package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.compare.CarResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ArrivalLookup(
    private val collector: FlowCollector<CarResult?>,
    private val viewModel: RecordViewModel,
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        // A null id skips the lookup. Otherwise the lookup runs on the IO dispatcher, and the
        // result is emitted after returning to the collector's context.
        val arrival = value?.let { id ->
            withContext(Dispatchers.IO) {
                arrivalLookup(viewModel, id)
            }
        }
        collector.emit(arrival)
    }
}
