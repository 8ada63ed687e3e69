package gr.ixbera.qikstart.data.update

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * GETs the release endpoint and parses the body with [LatestRelease.fromJson].
 *
 * The endpoint is injectable, and every failure (no connection, non-200 status, a body over [MAX_BODY_BYTES],
 * or a rejected body) yields a null result.
 *
 * [fetch] switches to [Dispatchers.IO] internally.
 */
class UpdateChecker(
    private val endpoint: String = DEFAULT_ENDPOINT,
    private val connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = READ_TIMEOUT_MS,
    /** The installed build's versionCode, sent as the `versionCode` query param. */
    private val installedVersionCode: Int = 55,
) : LatestReleaseSource {

    /**
     * The blocking connect and read run on IO, so callers need not switch threads.
     */
    override suspend fun fetch(): LatestRelease? = withContext(Dispatchers.IO) {
        // A malformed endpoint throws here, and a non-HTTP scheme fails the cast; both yield null.
        val connection = runCatching {
            (URL(url(endpoint, installedVersionCode)).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                setRequestProperty("Accept", "application/json")
                // Caching is off so a stored response cannot hide a newer release.
                useCaches = false
            }
        }.getOrNull() ?: return@withContext null

        try {
            // Reading the status performs the request. Any code other than 200, such as 204 or a
            // redirect, yields null.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                null
            } else {
                // An oversized body is dropped whole rather than parsed after truncation.
                readAtMost(connection, MAX_BODY_BYTES)?.let(LatestRelease::fromJson)
            }
        } catch (e: Exception) {
            // Unreachable host, DNS failure or a connect/read timeout collapse to the same null as "no usable release".
            null
        } finally {
            // This runs on every path, including the null from an oversized body.
            connection.disconnect()
        }
    }

    /**
     * Read the body only when it stays within [limit] bytes; a larger body yields null.
     */
    private fun readAtMost(connection: HttpURLConnection, limit: Int): String? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        connection.inputStream.use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check runs before writing, so [out] never exceeds [limit]. For example,
                // 61,440 bytes held plus an 8,192-byte read is 69,632, which is over 65,536, so
                // the result is null.
                if (out.size() + read > limit) return null
                out.write(buffer, 0, read)
            }
        }
        // Decoding waits for the whole body, so a UTF-8 character split across reads stays intact.
        return out.toString(Charsets.UTF_8.name())
    }

    companion object {
        /** Maximum number of body bytes read from the endpoint. */
        const val MAX_BODY_BYTES = 64 * 1024

        private const val CONNECT_TIMEOUT_MS = 4_000

        private const val READ_TIMEOUT_MS = 4_000

        const val DEFAULT_ENDPOINT = "https://release-host.example/api/latest"

        /** Build the request URL with the `versionCode` query param. */
        fun url(endpoint: String, versionCode: Int): String = "$endpoint?versionCode=$versionCode"
    }
}
