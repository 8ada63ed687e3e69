/*
 * Checks RideWeather on three fronts. It builds a forecast from a decoded JSON response, takes the
 * rain chance from a three-hour window of the hourly list starting at the current hour, and
 * chooses a verdict and a summary from rain first and wind second.
 */
package gr.ixbera.qikstart.domain.weather

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RideWeatherTest {

    /**
     * ignoreUnknownKeys lets the JSON hold fields that the Response class does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The hourly list runs from 13:00 to 17:00 with rain chances 90, 10, null, 30 and 80;
     * temperature is spliced in raw so a test can pass null.
     */
    private fun forecast(currentTime: String, temperature: String = "24.5") = RideWeather.from(
        json.decodeFromString(
            RideWeather.Response.serializer(),
            """{"latitude":38.0,"current":{"time":"$currentTime","temperature_2m":$temperature,"precipitation":0.0,
              "weather_code":1,"wind_speed_10m":12.0},"hourly":{"time":["2024-06-15T13:00","2024-06-15T14:00",
              "2024-06-15T15:00","2024-06-15T16:00","2024-06-15T17:00"],"precipitation_probability":[90,10,null,30,80]}}""",
        ),
    )

    @Test
    fun rainChanceIsTheHighestOfTheNextThreeHoursFromTheCurrentHour() {
        // 14:30 falls in the 14:00 slot, so the window is 14:00, 15:00 and 16:00. The highest of
        // 10, null and 30 is 30, and the 90 at 13:00 is already past.
        val f = forecast("2024-06-15T14:30")!!
        assertEquals(24.5, f.now.temperatureC, 0.0)
        assertEquals(30, f.rainChancePercent)
        assertEquals(RideWeather.Verdict.MAYBE, f.verdict)
        assertEquals("Maybe rain - 30% in the next 3h", f.summary)
        // Near the end of the list the window is shorter.
        assertEquals(80, forecast("2024-06-15T17:05")!!.rainChancePercent)
        // A time the hourly list does not hold gives no rain figure.
        val unaligned = forecast("2024-06-16T09:00")!!
        assertNull(unaligned.rainChancePercent)
        assertEquals("No forecast for here yet", unaligned.summary)
        // A null temperature gives no forecast at all.
        assertNull(forecast("2024-06-15T14:30", temperature = "null"))
    }

    @Test
    fun verdictWeighsRainThenWind() {
        fun of(rain: Int, wind: Double) = RideWeather.Forecast(RideWeather.Now(20.0, 0.0, 0, wind), rain)
        // At 60% rain, rain outranks wind: even a 50 km/h wind is not mentioned.
        assertEquals(RideWeather.Verdict.NO, of(60, 0.0).verdict)
        assertEquals("Rain likely in the next 3h", of(60, 50.0).summary)
        // At 30% rain, a 45 km/h wind takes over the summary.
        assertEquals(RideWeather.Verdict.MAYBE, of(30, 45.0).verdict)
        assertEquals("Windy - 45 km/h", of(30, 45.0).summary)
        // 24% rain with a 39.6 km/h wind still counts as good, and the wind is rounded to 40 in
        // the text. A 24.9 km/h wind is not mentioned at all.
        assertEquals(RideWeather.Verdict.GOOD, of(24, 39.6).verdict)
        assertEquals("Breezy - 40 km/h", of(24, 39.6).summary)
        assertEquals("Good to ride", of(0, 24.9).summary)
    }
}
