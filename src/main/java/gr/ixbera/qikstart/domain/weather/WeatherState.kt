package gr.ixbera.qikstart.domain.weather

/**
 * What the forecast card can say, including why there is no forecast.
 */
sealed interface WeatherState {
    /**
     * Only Ready carries a forecast; the other states say why the card has none.
     */
    data object Loading : WeatherState
    data object NoPermission : WeatherState
    data object Offline : WeatherState
    data object NoFix : WeatherState
    data object Disabled : WeatherState
    data class Ready(val forecast: RideWeather.Forecast) : WeatherState
}
