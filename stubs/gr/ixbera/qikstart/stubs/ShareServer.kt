package gr.ixbera.qikstart.stubs

import gr.ixbera.qikstart.domain.share.GroupCode
import java.security.SecureRandom
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stands in for the group-ride share server (ShareClient, https://qikstart.example).
 *
 * POST /api/ride creates a room (32-hex id, 8-character code from GroupCode's alphabet, the
 * organiser's rider token, retentionHours); POST /api/join {code, name} adds a rider (404 unknown
 * or ended code, 409 when [capacity] riders are in); POST /api/room/:id/position {lat, lon, name}
 * stores the caller's fix; GET /api/room/:id/snapshot lists the riders with a fix and the caller's
 * own id; POST /api/room/:id/end ends the room (kept [retentionHours]), /end-now deletes it.
 * Room calls carry the rider token in `x-rider-token` (or `x-publish-token`).
 */
class ShareServer(private val capacity: Int = 12, private val retentionHours: Int = 12) : StubServer("share") {

    private class Rider(val id: String, var name: String?) {
        var lat: Double? = null
        var lon: Double? = null
        var atMs = 0L
    }

    private class Room(val id: String, val code: String) {
        /** Riders by token. */
        val riders = LinkedHashMap<String, Rider>()
        var ended = false
    }

    private val rooms = HashMap<String, Room>()
    private val random = SecureRandom()

    private fun token() = UUID.randomUUID().toString().replace("-", "")

    private fun newCode() = String(CharArray(GroupCode.LENGTH) { GroupCode.ALPHABET[random.nextInt(GroupCode.ALPHABET.length)] })

    @Synchronized
    override fun handle(request: StubRequest): StubReply {
        val parts = request.path.trim('/').split('/')
        return when {
            request.method == "POST" && request.path == "/api/ride" -> {
                var code = newCode()
                while (rooms.values.any { it.code == code }) code = newCode()
                val room = Room(token(), code).also { rooms[it.id] = it }
                admit(room, null)
            }
            request.method == "POST" && request.path == "/api/join" -> {
                val body = request.json() ?: return StubReply(400)
                val code = body["code"]?.jsonPrimitive?.content?.uppercase()
                val room = rooms.values.firstOrNull { it.code == code && !it.ended } ?: return StubReply(404)
                if (room.riders.size >= capacity) return StubReply(409)
                admit(room, body["name"]?.jsonPrimitive?.content)
            }
            parts.size in 3..4 && parts[0] == "api" && parts[1] == "room" -> {
                val room = rooms[parts[2]] ?: return StubReply(404)
                val token = request.headers["x-rider-token"] ?: request.headers["x-publish-token"]
                val rider = room.riders[token] ?: return StubReply(403)
                roomCall(room, rider, request.method + " " + parts.getOrElse(3) { "" }, request)
            }
            else -> StubReply(404)
        }
    }

    /** A new rider in [room], answered with the room descriptor and the rider's token. */
    private fun admit(room: Room, name: String?): StubReply {
        val token = token()
        room.riders[token] = Rider(token().take(12), name?.takeIf { it.isNotBlank() })
        return StubReply(200, buildJsonObject {
            put("id", room.id)
            put("code", room.code)
            put("riderToken", token)
            put("retentionHours", retentionHours)
        })
    }

    private fun roomCall(room: Room, rider: Rider, call: String, request: StubRequest): StubReply = when (call) {
        "POST position" -> {
            val body = request.json()
            val lat = body?.get("lat")?.jsonPrimitive?.doubleOrNull
            val lon = body?.get("lon")?.jsonPrimitive?.doubleOrNull
            when {
                room.ended -> StubReply(410)
                lat == null || lon == null -> StubReply(400)
                else -> {
                    rider.lat = lat
                    rider.lon = lon
                    rider.atMs = System.currentTimeMillis()
                    body["name"]?.jsonPrimitive?.content?.let { rider.name = it }
                    ok()
                }
            }
        }
        "GET snapshot" -> StubReply(200, buildJsonObject {
            put("riders", JsonArray(room.riders.values.filter { it.lat != null }.map {
                buildJsonObject {
                    put("riderId", it.id)
                    put("name", it.name)
                    put("lat", it.lat)
                    put("lon", it.lon)
                    put("at", it.atMs)
                }
            }))
            put("selfId", rider.id)
        })
        "POST end" -> {
            room.ended = true
            StubReply(200, buildJsonObject { put("ok", true); put("retentionHours", retentionHours) })
        }
        "POST end-now" -> {
            rooms.remove(room.id)
            ok()
        }
        else -> StubReply(404)
    }

    private fun ok() = StubReply(200, JsonObject(mapOf("ok" to JsonPrimitive(true))))
}
