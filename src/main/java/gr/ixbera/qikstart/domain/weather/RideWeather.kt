/*
 * Turns a parsed weather response into a ride verdict and a one-line summary. from reads the
 * current conditions and asks windowFrom for the rain-probability entries starting at the current
 * hour. It keeps the highest of those entries and builds a Forecast from it. Forecast then derives
 * its verdict and summary from that rain chance and the current wind, using the shared thresholds.
 */
package gr.ixbera.qikstart.domain.weather

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Current conditions + hourly rain probability, parsed into a ride-friendly
 * verdict.
 */
object RideWeather {
  const val RAIN_LIKELY_PERCENT = 60
  const val RAIN_MAYBE_PERCENT = 25
  const val WINDY_KMH = 40
  const val BREEZY_KMH = 25
  const val LOOKAHEAD_HOURS = 3

  @Serializable data class Response(val current: Current? = null, val hourly: Hourly? = null)
  @Serializable data class Current(
    val time: String? = null,
    @SerialName("temperature_2m") val temperatureC: Double? = null,
    @SerialName("precipitation") val precipitationMm: Double? = null,
    @SerialName("weather_code") val weatherCode: Int? = null,
    @SerialName("wind_speed_10m") val windKmh: Double? = null,
  )

  @Serializable data class Hourly(
    val time: List<String> = emptyList(),
    @SerialName("precipitation_probability") val precipitationProbability: List<Int?> = emptyList(),
  )

  data class Now(
    val temperatureC: Double,
    val precipitationMm: Double,
    val weatherCode: Int,
    val windKmh: Double,
  )

  data class Forecast(
    val now: Now,
    /** Highest precipitation probability (0-100) over the next few hours. Null if unknown. */
    val rainChancePercent: Int?,
  ) {
    /**
     * Rain is checked before wind, so wind can only turn GOOD into MAYBE, and an unknown rain
     * chance is MAYBE whatever the wind; e.g. 30% at 50 km/h gives MAYBE.
     */
    val verdict: Verdict
      get() = when {
        rainChancePercent == null -> Verdict.MAYBE
        rainChancePercent >= RAIN_LIKELY_PERCENT -> Verdict.NO
        rainChancePercent >= RAIN_MAYBE_PERCENT -> Verdict.MAYBE
        now.windKmh >= WINDY_KMH -> Verdict.MAYBE
        else -> Verdict.GOOD
      }

    /** One-line human summary for the glance row. */
    val summary: String
      get() = when {
        rainChancePercent == null -> "No forecast for here yet"
        rainChancePercent >= RAIN_LIKELY_PERCENT -> "Rain likely in the next ${LOOKAHEAD_HOURS}h"
        // Unlike verdict, strong wind is reported ahead of maybe-rain, so 30% at 45 km/h reads
        // "Windy - 45 km/h"; the breezy level changes only this text, never the verdict.
        now.windKmh >= WINDY_KMH -> "Windy - ${now.windKmh.round()} km/h"
        rainChancePercent >= RAIN_MAYBE_PERCENT -> "Maybe rain - $rainChancePercent% in the next ${LOOKAHEAD_HOURS}h"
        now.windKmh >= BREEZY_KMH -> "Breezy - ${now.windKmh.round()} km/h"
        else -> "Good to ride"
      }

    /**
     * Math.round rounds halves up, so 24.5 becomes 25.
     */
    private fun Double.round(): Int = Math.round(this).toInt()
  }

  enum class Verdict { GOOD, MAYBE, NO }

  /**
   * Extract the lookahead [LOOKAHEAD_HOURS] precipitation-probability values starting at the
   * hour containing [currentTime]. Returns null if the data can't be aligned.
   */
  internal fun windowFrom(hourly: Hourly?, currentTime: String?): List<Int?>? {
    if (hourly == null || currentTime == null) return null
    val times = hourly.time
    if (times.isEmpty()) return null
    // current time "yyyy-MM-ddTHH:mm" -> hour key "yyyy-MM-ddTHH"
    val hourKey = currentTime.take(13)
    // Matching is by prefix, so the first hourly entry in the same hour becomes the start.
    val start = times.indexOfFirst { it.startsWith(hourKey) }
    if (start < 0) return null
    // The end is clamped to the probability list, whose length may differ from times; e.g. start
    // 22 with 24 values yields only 2 entries.
    val end = (start + LOOKAHEAD_HOURS).coerceAtMost(hourly.precipitationProbability.size)
    if (start >= end) return null
    return hourly.precipitationProbability.subList(start, end)
  }

  fun from(response: Response): Forecast? {
    val current = response.current ?: return null
    // Null entries are dropped, so a window of only nulls gives a null chance, the same as data
    // that cannot be aligned.
    val rain = windowFrom(response.hourly, current.time)?.filterNotNull()?.maxOrNull()
    return Forecast(
      now = Now(
        temperatureC = current.temperatureC ?: return null,
        precipitationMm = current.precipitationMm ?: 0.0,
        weatherCode = current.weatherCode ?: 0,
        windKmh = current.windKmh ?: 0.0,
      ),
      rainChancePercent = rain,
    )
  }
}
