package gr.ixbera.qikstart.data.weather

import gr.ixbera.qikstart.domain.LocationSource
import gr.ixbera.qikstart.domain.weather.WeatherSource
import gr.ixbera.qikstart.domain.weather.WeatherState
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The [WeatherSource] binding: permission check, then a one-shot fix, then one
 * fetch. Every stage that can fail names its failure; nothing is retried.
 */
class WeatherRepository(
    private val client: WeatherProvider = WeatherClient(),
    private val locations: LocationSource,
    private val fixTimeoutMs: Long = FIX_TIMEOUT_MS,
) : WeatherSource {

    override suspend fun forecast(): WeatherState {
        // Checked first, so no location request is made without permission.
        if (!locations.hasPermission()) return WeatherState.NoPermission

        // A timeout and a flow that ends with no fix both give null, hence NoFix; only the first
        // fix is used.
        val fix = withTimeoutOrNull(fixTimeoutMs) { locations.fixes().firstOrNull() }
            ?: return WeatherState.NoFix

        val forecast = client.fetch(fix.latitude, fix.longitude) ?: return WeatherState.Offline

        return WeatherState.Ready(forecast)
    }

    companion object {
        /** How long to wait for a location fix by default. */
        const val FIX_TIMEOUT_MS = 6_000L
    }
}
