package gr.ixbera.qikstart.domain.service

/** A suggested odometer reading, with the distance recorded since the last reading. */
data class OdometerSuggestion(
    val recordedSinceMetres: Double,
    val suggestedReadingKm: Double,
)
