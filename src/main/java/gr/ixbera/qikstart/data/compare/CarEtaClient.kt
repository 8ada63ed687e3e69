/*
 * Asks a remote service for a driving ETA between two coordinates and turns every failure except
 * cancellation into an EtaOutcome instead of throwing. The eta method serializes both points to
 * JSON and POSTs them on the IO dispatcher. It then maps the status, body and parse result to
 * Http, Parse, Empty, Timeout or Answer. The private serializable classes fix the request and
 * reply shapes, and instantOrNull reads the reply's timestamp.
 */
package gr.ixbera.qikstart.data.compare

import gr.ixbera.qikstart.domain.compare.CarEtaEstimate
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A driving-route ETA fetched from the remote ETA endpoint. */
class CarEtaClient(
    private val json: Json = Json { ignoreUnknownKeys = true },
    /** ETA service base URL; a run or a test points it at this machine. */
    private val base: String = BASE,
) : EtaSource {

    override suspend fun eta(
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double,
    ): EtaOutcome = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            EtaRequest.serializer(),
            EtaRequest(PointDto(fromLat, fromLon), PointDto(toLat, toLon)),
        )
        val conn = (URL("$base$PATH").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }

        try {
            // The body must be fully written and closed before responseCode is read, since reading
            // the code sends the request and waits for the reply.
            conn.outputStream.use { stream ->
                OutputStreamWriter(stream, Charsets.UTF_8).use { writer -> writer.write(body) }
            }
            val code = conn.responseCode
            // A non-2xx status returns at once with that code, and the body is never read.
            if (code !in 200..299) return@withContext EtaOutcome.Http(code)

            val reply = BufferedReader(
                InputStreamReader(conn.inputStream, Charsets.UTF_8),
                8_192,
            ).use { reader -> reader.readText() }

            // Malformed JSON becomes Parse; unknown keys are ignored by the default Json setup.
            val parsed = runCatching { json.decodeFromString(EtaResponse.serializer(), reply) }
                .getOrNull() ?: return@withContext EtaOutcome.Parse

            // A reply without seconds carries no route.
            val seconds = parsed.seconds ?: return@withContext EtaOutcome.Empty

            val distance = parsed.meters
            // If queriedAt is missing or unreadable in both formats, the local clock stands in.
            val queriedAt = parsed.queriedAt?.let(::instantOrNull) ?: System.currentTimeMillis()

            EtaOutcome.Answer(CarEtaEstimate(seconds, distance, queriedAt))
        } catch (e: CancellationException) {
            throw e
        } catch (e: SocketTimeoutException) {
            EtaOutcome.Timeout
        } catch (e: Exception) {
            // Any other failure reports status 0, meaning no HTTP status was obtained.
            EtaOutcome.Http(0)
        } finally {
            // Runs on every path, including the early returns inside withContext.
            conn.disconnect()
        }
    }

    // Tries a strict UTC instant first, then a timestamp with an explicit offset.
    private fun instantOrNull(value: String): Long? =
        runCatching { Instant.parse(value).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
            .getOrNull()

    @Serializable
    private data class PointDto(val lat: Double, val lon: Double)

    @Serializable
    private data class EtaRequest(val from: PointDto, val to: PointDto)

    @Serializable
    private data class EtaResponse(val seconds: Int? = null, val meters: Int? = null, val queriedAt: String? = null)

    companion object {
        const val BASE = "https://eta-service.example"
        const val PATH = "/api/eta"
        private const val CONNECT_TIMEOUT_MS = 12_000
        private const val READ_TIMEOUT_MS = 20_000
    }
}
