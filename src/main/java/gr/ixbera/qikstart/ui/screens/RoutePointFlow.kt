package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.TripPointEntity
import gr.ixbera.qikstart.ui.components.RoutePoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a new collection of the source and maps every list it emits.
 */
internal class RoutePointFlow(
    private val source: Flow<List<TripPointEntity>>,
) : Flow<List<RoutePoint>> {
    override suspend fun collect(collector: FlowCollector<List<RoutePoint>>) {
        source.collect(RoutePointMapper(collector))
    }
}
