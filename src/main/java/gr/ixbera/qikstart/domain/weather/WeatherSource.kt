package gr.ixbera.qikstart.domain.weather

/**
 * Where the forecast comes from.
 */
interface WeatherSource {
    /**
     * Suspends. When there is no forecast, the reason comes back as a WeatherState.
     */
    suspend fun forecast(): WeatherState
}
