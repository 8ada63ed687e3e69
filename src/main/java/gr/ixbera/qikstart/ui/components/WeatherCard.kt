/*
 * Renders a ride-weather card whose content depends only on the WeatherState passed in.
 * WeatherCard wraps a full-width surface and branches on the state. Ready goes to ReadyWeather
 * with its forecast, Loading shows only the heading, and every other state goes through Reason
 * with one of the message constants. Label supplies the shared heading so all branches look alike,
 * and Double.round turns temperature and wind into whole numbers for display. The card keeps no
 * state of its own and recomposes from whatever state the caller supplies.
 */
package gr.ixbera.qikstart.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gr.ixbera.qikstart.domain.weather.RideWeather
import gr.ixbera.qikstart.domain.weather.WeatherState
import gr.ixbera.qikstart.ui.theme.amber
import gr.ixbera.qikstart.ui.theme.leanGreen

const val RIDE_WEATHER_LABEL = "RIDE WEATHER"
const val WEATHER_DISABLED = "Weather is off. Turn it on in Settings > Riding"
const val WEATHER_NO_FIX = "Waiting for a GPS fix"
const val WEATHER_NO_PERMISSION = "Allow location to see the ride weather"
const val WEATHER_OFFLINE = "No connection - weather unavailable"

/**
 * The "Ride weather" card. Every state is a real label: waiting for a fix, no location
 * permission, offline, weather turned off, or the verdict + short advisory. Text only.
 */
@Composable
fun WeatherCard(state: WeatherState, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        when (state) {
            is WeatherState.Ready -> ReadyWeather(state.forecast)
            // Loading shows the heading alone with the same 14dp padding as the other branches, so
            // the card keeps its frame while data arrives.
            WeatherState.Loading -> Column(modifier = Modifier.padding(14.dp)) {
                Label()
            }
            WeatherState.NoPermission -> Reason(WEATHER_NO_PERMISSION)
            WeatherState.NoFix -> Reason(WEATHER_NO_FIX)
            WeatherState.Offline -> Reason(WEATHER_OFFLINE)
            WeatherState.Disabled -> Reason(WEATHER_DISABLED)
        }
    }
}

@Composable
private fun Label() {
    Text(
        text = RIDE_WEATHER_LABEL,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun Reason(text: String) {
    Column(modifier = Modifier.padding(14.dp)) {
        Label()
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ReadyWeather(forecast: RideWeather.Forecast) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Label()
            // The temperature sits at the right edge of the heading row because SpaceBetween
            // pushes the row's two children to opposite ends.
            Text(
                text = "${forecast.now.temperatureC.round()}°C",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Text(
            text = forecast.summary,
            style = MaterialTheme.typography.bodyLarge,
            // Good rides get the accent; anything less is amber.
            color = when (forecast.verdict) {
                RideWeather.Verdict.GOOD -> leanGreen
                RideWeather.Verdict.MAYBE, RideWeather.Verdict.NO -> amber
            },
        )
        // The rain-and-wind line appears only when rainChancePercent is non-null, so a forecast
        // without a rain chance also hides the wind speed.
        forecast.rainChancePercent?.let { rain ->
            Text(
                text = "Rain ${rain.toInt()}% in the next 3h · wind ${forecast.now.windKmh.round()} km/h",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Math.round rounds halves upward and returns a Long, which is then narrowed to Int; for example,
 * 12.5 gives 13 and -2.5 gives -2.
 */
private fun Double.round(): Int = Math.round(this).toInt()
