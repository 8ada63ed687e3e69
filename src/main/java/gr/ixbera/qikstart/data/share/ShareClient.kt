package gr.ixbera.qikstart.data.share

import gr.ixbera.qikstart.domain.share.GroupRider
import gr.ixbera.qikstart.domain.share.GroupRiders
import gr.ixbera.qikstart.domain.share.ShareLink
import gr.ixbera.qikstart.domain.share.ShareRetention
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Talks to the QikStart sharing API.
 *
 *  - [createRoom]      → POST /api/ride                       → Room
 *  - [joinRide]        → POST /api/join                       → Joined | NotFound | Full | Failed
 *  - [fetchSnapshot]   → GET  /api/room/:roomId/snapshot      → RiderSnapshot
 *  - [publishPosition] → POST /api/room/:roomId/position      → Boolean
 *  - [endRoom]         → POST /api/room/:roomId/end           → retentionHours
 *  - [endNow]          → POST /api/room/:roomId/end-now       → Boolean
 *
 * Room calls send the rider token in both `x-rider-token` and `x-publish-token`.
 *
 * Every call is best-effort: network/parse failures are swallowed and reported
 * as null/false/[JoinResult.Failed].
 */
class ShareClient(
    private val json: Json = Json { ignoreUnknownKeys = true },
    /** The raw HTTP leg. */
    private val transport: Transport = HttpTransport(),
    /** API base URL; a run or a test points it at this machine. */
    private val base: String = BASE,
) {

    /** Sends one request and hands back its status and body; throws on a network failure. */
    fun interface Transport {
        suspend fun send(method: String, url: String, headers: Map<String, String>, jsonBody: String?): Reply
    }

    /** An HTTP reply: its status code and body text. */
    data class Reply(val status: Int, val body: String)

    /** [Transport] over HttpURLConnection. */
    class HttpTransport : Transport {
        override suspend fun send(method: String, url: String, headers: Map<String, String>, jsonBody: String?): Reply =
            withContext(Dispatchers.IO) {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    setRequestProperty("Accept", "application/json")
                    headers.forEach { (name, value) -> setRequestProperty(name, value) }
                }
                try {
                    if (jsonBody != null) {
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.doOutput = true
                        conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
                    }
                    val status = conn.responseCode
                    val stream = if (status < 400) conn.inputStream else conn.errorStream
                    Reply(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
                } finally {
                    conn.disconnect()
                }
            }
    }

    /**
     * The snapshot path suffix that last worked. Tried first on the next poll.
     */
    private var snapshotPath: String? = null

    /** A room handed back by the API. */
    data class Room(val id: String, val code: String?, val riderToken: String, val retentionHours: Int)

    /** Room descriptor returned by `POST /api/ride` and `POST /api/join`. */
    @Serializable
    private data class RoomDto(
        val id: String,
        val code: String? = null,
        val riderToken: String? = null,
        val publishToken: String? = null,
        val retentionHours: Int = ShareRetention.DEFAULT_HOURS,
    ) {
        /**
         * Prefer a non-blank [riderToken], then fall back to a non-blank [publishToken].
         */
        val capability: String? get() = riderToken?.takeIf { it.isNotBlank() } ?: publishToken?.takeIf { it.isNotBlank() }
    }

    /**
     * Outcome of [joinRide].
     */
    sealed interface JoinResult {
        /** The room was found. */
        data class Joined(val room: Room) : JoinResult

        /** No room with that code (404). */
        data object NotFound : JoinResult

        /** The room is full (409). */
        data object Full : JoinResult

        /** Network failure, unparseable reply or an unexpected status. */
        data object Failed : JoinResult
    }

    // Both fields have defaults, so `{}` decodes to ok=false and retentionHours=12.
    @Serializable
    private data class EndDto(val ok: Boolean = false, val retentionHours: Int = ShareRetention.DEFAULT_HOURS)

    /** The riders of a room snapshot. */
    data class RiderSnapshot(
        val riders: List<GroupRider>,
        /** The id the server reports for this device; null when absent or blank. */
        val selfId: String?,
    )

    @Serializable
    private data class RiderDto(
        val riderId: String? = null,
        val name: String? = null,
        val lat: Double? = null,
        val lon: Double? = null,
        val at: Long? = null,
    ) {
        /** Null when the entry is missing its id/position or its `at` time. */
        fun toRider(): GroupRider? {
            // Each `?: return null` runs in argument order and abandons the whole entry. A blank
            // id counts as missing, and a blank name becomes null instead of rejecting the entry.
            return GroupRider(
                riderId = riderId?.takeIf { it.isNotBlank() } ?: return null,
                name = name?.trim()?.takeIf { it.isNotEmpty() },
                latitude = lat ?: return null,
                longitude = lon ?: return null,
                atMs = GroupRiders.atMillis(at ?: return null),
            )
        }
    }

    // A reply with no `riders` key decodes to an empty list, not a failure.
    @Serializable private data class SnapshotDto(val riders: List<RiderDto> = emptyList(), val selfId: String? = null)

    /** One position update posted to the room. */
    @Serializable
    private data class PositionDto(val lat: Double, val lon: Double, val name: String? = null)

    /** Request body for [joinRide]: the room code, plus optional name. */
    @Serializable
    private data class JoinDto(val code: String, val name: String? = null)

    /**
     * Creates a room. A failed or unparseable reply, an invalid room id or a
     * missing token ⇒ null.
     */
    suspend fun createRoom(): Room? {
        val reply = request("POST", "$base/api/ride", emptyMap(), null) ?: return null
        if (reply.status !in 200..299) return null
        /**
         * `id` has no default, so a body without it fails to decode and yields null.
         */
        val dto = runCatching { json.decodeFromString<RoomDto>(reply.body) }.getOrNull() ?: return null
        // Reject a reply whose id isn't a valid room id.
        if (!ShareLink.isRoomId(dto.id)) return null
        val capability = dto.capability ?: return null
        /**
         * retentionHours is 12 when the reply omits it.
         */
        return Room(id = dto.id, code = dto.code, riderToken = capability, retentionHours = dto.retentionHours)
    }

    /**
     * Joins a room by its code via `POST /api/join`. A 404 ⇒ [JoinResult.NotFound];
     * a 409 ⇒ [JoinResult.Full]; any other failure ⇒ [JoinResult.Failed].
     */
    suspend fun joinRide(code: String, name: String? = null): JoinResult {
        // With this Json's default settings, a null name equals its default and is left out of the
        // body.
        val body = json.encodeToString(JoinDto(code = code, name = name))
        val reply = request("POST", "$base/api/join", emptyMap(), body) ?: return JoinResult.Failed
        // 404 and 409 must be checked before the generic non-2xx branch, or they would come back
        // as Failed.
        return when {
            reply.status == 404 -> JoinResult.NotFound
            reply.status == 409 -> JoinResult.Full
            reply.status !in 200..299 -> JoinResult.Failed
            else -> {
                val dto = runCatching { json.decodeFromString<RoomDto>(reply.body) }.getOrNull()
                    ?: return JoinResult.Failed
                // Same guard as createRoom.
                if (!ShareLink.isRoomId(dto.id)) return JoinResult.Failed
                // The token may come from either riderToken or publishToken. If neither is
                // non-blank, the join fails even on a 2xx reply.
                val capability = dto.capability ?: return JoinResult.Failed
                // Prefer the returned code over the typed one.
                JoinResult.Joined(
                    Room(id = dto.id, code = dto.code ?: code, riderToken = capability, retentionHours = dto.retentionHours),
                )
            }
        }
    }

    /**
     * Reads the room's rider snapshot. Tries the cached path first, then the
     * rest of [SNAPSHOT_PATHS] in order.
     *
     * A null reply ⇒ null; a non-2xx or unparseable reply moves on to the next
     * path. Success caches the working path on the instance for the next poll.
     */
    suspend fun fetchSnapshot(roomId: String, riderToken: String): RiderSnapshot? {
        // The cached path goes first, and the rest keep their SNAPSHOT_PATHS order with the cached
        // one filtered out, so no path is tried twice in one poll.
        val paths = snapshotPath?.let { cached -> listOf(cached) + SNAPSHOT_PATHS.filter { it != cached } }
            ?: SNAPSHOT_PATHS
        for (path in paths) {
            val url = "$base/api/room/$roomId$path"
            // A null reply means the transport threw. Another path won't help with that, so the
            // whole fetch gives up here instead of continuing.
            val reply = request("GET", url, tokenHeaders(riderToken), null) ?: return null
            // A non-2xx reply may just mean the wrong path; try the next one.
            if (reply.status !in 200..299) continue
            val snapshot = runCatching { json.decodeFromString<SnapshotDto>(reply.body) }.getOrNull() ?: continue
            // The path is cached only after a 2xx reply that also decodes. A failing poll leaves
            // the old cache in place, and it is tried first again next time.
            snapshotPath = path
            // Entries missing a field are dropped one by one. The snapshot still succeeds,
            // possibly with an empty rider list.
            return RiderSnapshot(
                riders = snapshot.riders.mapNotNull { it.toRider() },
                selfId = snapshot.selfId?.takeIf { it.isNotBlank() },
            )
        }
        return null
    }

    /**
     * Publishes a position. Returns true iff the API answered 2xx.
     */
    suspend fun publishPosition(roomId: String, riderToken: String, latitude: Double, longitude: Double, name: String? = null): Boolean {
        // A null name is omitted from the body, because values equal to their defaults aren't
        // encoded.
        val body = json.encodeToString(PositionDto(lat = latitude, lon = longitude, name = name))
        val reply = request(
            "POST",
            "$base/api/room/$roomId/position",
            tokenHeaders(riderToken),
            body,
        )
        // A null reply (transport threw) and a non-2xx status both report false.
        return reply != null && reply.status in 200..299
    }

    /**
     * Ends this device's ride. Returns the `retentionHours` the API reports, or
     * null on failure.
     */
    suspend fun endRoom(roomId: String, riderToken: String): Int? {
        val reply = request("POST", "$base/api/room/$roomId/end", tokenHeaders(riderToken), null) ?: return null
        if (reply.status !in 200..299) return null
        // A 2xx reply whose body won't decode yields null. A body that decodes but lacks the key
        // yields 12.
        return runCatching { json.decodeFromString<EndDto>(reply.body).retentionHours }.getOrNull()
    }

    /**
     * Deletes this device's ride outright. Returns true on a 2xx confirmation;
     * false on any failure.
     */
    suspend fun endNow(roomId: String, riderToken: String): Boolean {
        val reply = request("POST", "$base/api/room/$roomId/end-now", tokenHeaders(riderToken), null) ?: return false
        // Only the status matters here; the body is never read.
        return reply.status in 200..299
    }

    // ── Internals ────────────────────────────────────────────────────────────

    /** The same token under both header names. */
    private fun tokenHeaders(token: String) = mapOf(
        RIDER_TOKEN_HEADER to token,
        LEGACY_TOKEN_HEADER to token,
    )

    /** Null on any exception from the transport. */
    private suspend fun request(method: String, url: String, headers: Map<String, String>, jsonBody: String?): Reply? =
        try {
            // Any Exception from the transport becomes null, and callers treat that as a failed
            // call.
            transport.send(method, url, headers, jsonBody)
        } catch (e: Exception) {
            null
        }

    companion object {
        /** API base URL. */
        const val BASE = "https://qikstart.example"

        /** Header carrying the rider token. */
        const val RIDER_TOKEN_HEADER = "x-rider-token"

        /** Legacy header, sent alongside with the same token. */
        const val LEGACY_TOKEN_HEADER = "x-publish-token"

        /** Snapshot path suffixes, tried in order. */
        private val SNAPSHOT_PATHS = listOf("/snapshot", "")

        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 5_000
    }
}
