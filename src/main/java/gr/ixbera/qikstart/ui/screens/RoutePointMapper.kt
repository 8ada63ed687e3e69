package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.local.TripPointEntity
import gr.ixbera.qikstart.ui.components.RoutePoint
import kotlinx.coroutines.flow.FlowCollector

internal class RoutePointMapper(
    private val collector: FlowCollector<List<RoutePoint>>,
) : FlowCollector<List<TripPointEntity>> {
    override suspend fun emit(value: List<TripPointEntity>) {
        // Keeps the order and count of the points, copying latitude, longitude and timestamp from
        // each entity.
        collector.emit(value.map { RoutePoint(it.latitude, it.longitude, it.atEpochMs) })
    }
}
