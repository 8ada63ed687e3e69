package gr.ixbera.qikstart.data.compare

import gr.ixbera.qikstart.domain.compare.GeocodedPlace
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Client for the geocode service (`POST /api/geocode`). Turns a free-text address into candidate
 * places. Returns `null` on any transport / HTTP / parse failure; an empty list means no match.
 * Results without coordinates are skipped, and a missing or blank formatted address falls back to
 * the queried address.
 */
class GeocodeClient(
    private val json: Json = Json { ignoreUnknownKeys = true },
    /** Geocode service base URL; a run or a test points it at this machine. */
    private val base: String = BASE,
) : GeocodeSource {

    // Runs on Dispatchers.IO because the connection calls block.
    override suspend fun geocode(address: String): List<GeocodedPlace>? = withContext(Dispatchers.IO) {
        val body = json.encodeToString(GeocodeRequest(address = address))
        val conn = (URL("$base$PATH").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }
        try {
            // Closing the writer flushes the body; reading responseCode afterwards sends the
            // request.
            conn.outputStream.use { it.writer(Charsets.UTF_8).use { w -> w.write(body) } }
            // Non-2xx responses stop here, before inputStream is read.
            if (conn.responseCode !in 200..299) return@withContext null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // A malformed body returns null, not an empty list, so a parse failure is never
            // mistaken for a search with no matches.
            val response = runCatching { json.decodeFromString<GeocodeResponse>(text) }.getOrNull()
                ?: return@withContext null
            response.results.mapNotNull { dto ->
                val lat = dto.lat ?: return@mapNotNull null
                val lon = dto.lon ?: return@mapNotNull null
                GeocodedPlace(
                    address = dto.formattedAddress?.takeIf(String::isNotBlank) ?: address,
                    lat = lat,
                    lon = lon,
                )
            }
        } catch (e: Exception) {
            null
        } finally {
            // Runs on every path, including the early returns above.
            conn.disconnect()
        }
    }

    @Serializable
    private data class GeocodeRequest(val address: String)

    // A body without a "results" key decodes to an empty list, so the caller sees "no match"
    // rather than a failure.
    @Serializable
    private data class GeocodeResponse(val results: List<ResultDto> = emptyList())

    @Serializable
    private data class ResultDto(
        val formattedAddress: String? = null,
        val lat: Double? = null,
        val lon: Double? = null,
    )

    companion object {
        const val BASE = "https://geocode.example"
        const val PATH = "/api/geocode"
        private const val CONNECT_TIMEOUT_MS = 6000
        private const val READ_TIMEOUT_MS = 8000
    }
}
