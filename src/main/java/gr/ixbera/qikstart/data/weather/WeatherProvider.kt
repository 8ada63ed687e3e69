package gr.ixbera.qikstart.data.weather

import gr.ixbera.qikstart.domain.weather.RideWeather

/** Fetches a forecast for a coordinate; null when none could be had. */
interface WeatherProvider {
    /**
     * Implementations return null rather than throw; WeatherRepository maps null to Offline.
     */
    suspend fun fetch(latitude: Double, longitude: Double): RideWeather.Forecast?
}
