package gr.ixbera.qikstart.stubs

import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stands in for open-meteo's forecast API (WeatherClient, https://api.open-meteo.com/v1/forecast).
 *
 * GET /v1/forecast?latitude=&longitude=&current=a,b&hourly=c&forecast_days=N&timezone=auto answers in
 * open-meteo's shape: `current` (time of the current quarter hour plus each asked variable) and
 * `hourly` (the day's hours plus each asked variable). The values come from a plain model of the
 * place and hour: warmer towards the equator and in the afternoon, rain chances rolling over the
 * hours with the coordinates, rain when the chance is high. With timezone=auto, local time is the
 * longitude's hour offset. Missing or out-of-range coordinates are a 400, as open-meteo gives.
 */
class WeatherServer : StubServer("weather", "/v1/forecast") {

    override fun handle(request: StubRequest): StubReply {
        if (request.method != "GET" || request.path != "/v1/forecast") return StubReply(404)
        val lat = request.query["latitude"]?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
        val lon = request.query["longitude"]?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
        if (lat == null || lon == null) {
            return StubReply(400, buildJsonObject { put("error", true); put("reason", "Invalid latitude or longitude") })
        }
        val offset = if (request.query["timezone"] == "auto") ZoneOffset.ofHours((lon / 15).roundToInt()) else ZoneOffset.UTC
        val now = LocalDateTime.now(offset).truncatedTo(ChronoUnit.MINUTES).let { it.withMinute(it.minute / 15 * 15) }
        val midnight = now.truncatedTo(ChronoUnit.DAYS)
        val hours = (0 until 24 * (request.query["forecast_days"]?.toIntOrNull() ?: 7)).map { midnight.plusHours(it.toLong()) }
        fun list(name: String) = request.query[name].orEmpty().split(',').filter { it.isNotEmpty() }
        return StubReply(200, buildJsonObject {
            put("latitude", lat)
            put("longitude", lon)
            put("utc_offset_seconds", offset.totalSeconds)
            put("current", buildJsonObject {
                put("time", now.toString())
                put("interval", 900)
                list("current").forEach { variable -> value(variable, lat, lon, now)?.let { put(variable, it) } }
            })
            put("hourly", buildJsonObject {
                put("time", JsonArray(hours.map { JsonPrimitive(it.toString()) }))
                list("hourly").forEach { variable ->
                    put(variable, JsonArray(hours.map { JsonPrimitive(value(variable, lat, lon, it)) }))
                }
            })
        })
    }

    /** The model's [variable] at a place and local time; null for a variable it does not know. */
    private fun value(variable: String, lat: Double, lon: Double, at: LocalDateTime): Number? {
        val hour = Duration.between(at.truncatedTo(ChronoUnit.DAYS), at).toMinutes() / 60.0
        val rainChance = (50 + 50 * sin(lat * 3 + lon * 2 + hour / 4)).roundToInt().coerceIn(0, 100)
        val rainMm = if (rainChance >= 60) (rainChance - 60) / 20.0 else 0.0
        return when (variable) {
            "temperature_2m" -> tenth(28 - 0.45 * abs(lat) + 6 * sin(2 * PI * (hour - 9) / 24))
            "precipitation" -> tenth(rainMm)
            "precipitation_probability" -> rainChance
            "weather_code" -> if (rainMm > 0) 61 else if (rainChance >= 25) 3 else 0
            "wind_speed_10m" -> tenth(8 + 30 * abs(sin(lat + lon + hour / 12)))
            else -> null
        }
    }

    private fun tenth(value: Double) = (value * 10).roundToLong() / 10.0
}
