/*
 * Any request but POST /api/eta gets 404, and a body lacking any of the four numeric coordinates
 * gets 400; with the defaults, points 1000 m apart give 1300 m and 1300 / 13.89 m/s ≈ 94 seconds.
 */
package gr.ixbera.qikstart.stubs

import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stands in for the car ETA service (CarEtaClient, https://eta-service.example).
 *
 * POST /api/eta {from: {lat, lon}, to: {lat, lon}} answers {seconds, meters, queriedAt}: the
 * great-circle distance stretched by [roadFactor] as the road distance, driven at [speedKmh].
 */
class CarEtaServer(private val speedKmh: Double = 50.0, private val roadFactor: Double = 1.3) : StubServer("eta") {

    override fun handle(request: StubRequest): StubReply {
        if (request.method != "POST" || request.path != "/api/eta") return StubReply(404)
        val body = request.json() ?: return StubReply(400)
        fun coordinate(point: String, name: String) =
            runCatching { body[point]!!.jsonObject[name]!!.jsonPrimitive.doubleOrNull }.getOrNull()
        val fromLat = coordinate("from", "lat") ?: return StubReply(400)
        val fromLon = coordinate("from", "lon") ?: return StubReply(400)
        val toLat = coordinate("to", "lat") ?: return StubReply(400)
        val toLon = coordinate("to", "lon") ?: return StubReply(400)
        val metres = greatCircleMetres(fromLat, fromLon, toLat, toLon) * roadFactor
        return StubReply(200, buildJsonObject {
            put("seconds", (metres / (speedKmh / 3.6)).roundToInt())
            put("meters", metres.roundToInt())
            put("queriedAt", Instant.now().toString())
        })
    }

    private fun greatCircleMetres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }
}
