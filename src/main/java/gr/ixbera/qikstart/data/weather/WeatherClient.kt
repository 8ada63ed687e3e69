package gr.ixbera.qikstart.data.weather

import gr.ixbera.qikstart.domain.weather.RideWeather
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Fetches the current forecast with one GET to `api.open-meteo.com` over
 * HttpURLConnection. Coordinates are rounded to [COORDINATE_DECIMALS] places
 * before they are put into the request.
 */
class WeatherClient(
    private val json: Json = Json { ignoreUnknownKeys = true },
    /** Forecast endpoint; a run or a test points it at this machine. */
    private val endpoint: String = ENDPOINT,
) : WeatherProvider {

    override suspend fun fetch(latitude: Double, longitude: Double): RideWeather.Forecast? =
        withContext(Dispatchers.IO) {
            // openConnection does no network I/O, so the timeouts set next still apply to the
            // connect made by responseCode.
            val connection = URL(url(latitude, longitude, endpoint)).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            try {
                // Any non-200 status gives null without reading the body; finally still
                // disconnects.
                if (connection.responseCode != 200) return@withContext null

                val body = connection.inputStream.bufferedReader().use { it.readText() }
                RideWeather.from(json.decodeFromString(RideWeather.Response.serializer(), body))
            } catch (e: Exception) {
                // Any failure reads as "no forecast"; the caller treats that as offline.
                null
            } finally {
                connection.disconnect()
            }
        }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 5_000
        const val COORDINATE_DECIMALS = 2
        const val ENDPOINT = "https://api.open-meteo.com/v1/forecast"
        private const val READ_TIMEOUT_MS = 5_000

        /** Rounds half away from zero to [COORDINATE_DECIMALS] places. */
        fun roundCoordinate(value: Double): Double {
            // Rounding the magnitude and restoring the sign gives -0.125 → -0.13, where
            // Math.round(-12.5) alone gives -12, i.e. -0.12.
            val rounded = Math.round(abs(value) * 100.0) / 100.0
            return if (value < 0.0) -rounded else rounded
        }

        /**
         * Each coordinate is appended with Double's toString, so 38.0 becomes "38.0".
         */
        fun url(latitude: Double, longitude: Double, endpoint: String = ENDPOINT): String =
            StringBuilder("$endpoint?latitude=")
                .append(roundCoordinate(latitude))
                .append("&longitude=").append(roundCoordinate(longitude))
                .append("&current=temperature_2m,precipitation,weather_code,wind_speed_10m&hourly=precipitation_probability&forecast_days=1&timezone=auto")
                .toString()
    }
}
