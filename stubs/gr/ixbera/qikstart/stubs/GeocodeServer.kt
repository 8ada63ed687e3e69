package gr.ixbera.qikstart.stubs

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stands in for the geocode service (GeocodeClient, https://geocode.example).
 *
 * POST /api/geocode {address} answers {results: [{formattedAddress, lat, lon}]}: every place of the
 * place list (places.txt beside this file: `address|lat|lon` lines) whose address holds each word of
 * the query, case and punctuation aside. No match is an empty list; no address is a 400.
 */
class GeocodeServer(places: File = File("stubs/gr/ixbera/qikstart/stubs/places.txt")) : StubServer("geocode") {

    private class Place(val address: String, val lat: Double, val lon: Double)

    private val places = places.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
        val (address, lat, lon) = line.split('|')
        Place(address.trim(), lat.trim().toDouble(), lon.trim().toDouble())
    }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    override fun handle(request: StubRequest): StubReply {
        if (request.method != "POST" || request.path != "/api/geocode") return StubReply(404)
        val address = request.json()?.get("address")?.jsonPrimitive?.contentOrNull ?: return StubReply(400)
        val asked = words(address)
        val matches = places.filter { place -> asked.isNotEmpty() && words(place.address).containsAll(asked) }
        return StubReply(200, buildJsonObject {
            put("results", JsonArray(matches.map {
                buildJsonObject {
                    put("formattedAddress", it.address)
                    put("lat", it.lat)
                    put("lon", it.lon)
                }
            }))
        })
    }
}
