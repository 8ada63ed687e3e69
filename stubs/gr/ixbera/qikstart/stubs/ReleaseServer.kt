package gr.ixbera.qikstart.stubs

import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stands in for the release host (UpdateChecker, https://release-host.example/api/latest).
 *
 * GET /api/latest?versionCode=N answers the newest release of the release list (releases.txt beside
 * this file: `versionCode|versionName|url|sha256|sizeBytes|publishedAt|notes` lines) as
 * {versionCode, versionName, url, sha256, sizeBytes, notes, publishedAt}; whether it is newer than N
 * is the app's call. A missing or non-numeric versionCode is a 400, an empty list a 404.
 */
class ReleaseServer(releases: File = File("stubs/gr/ixbera/qikstart/stubs/releases.txt")) : StubServer("update", "/api/latest") {

    private val releases = releases.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|', limit = 7) }

    override fun handle(request: StubRequest): StubReply {
        if (request.method != "GET" || request.path != "/api/latest") return StubReply(404)
        request.query["versionCode"]?.toIntOrNull() ?: return StubReply(400)
        val newest = releases.maxByOrNull { it[0].toInt() } ?: return StubReply(404)
        return StubReply(200, buildJsonObject {
            put("versionCode", newest[0].toInt())
            put("versionName", newest[1])
            put("url", newest[2])
            put("sha256", newest[3])
            put("sizeBytes", newest[4].toLong())
            put("publishedAt", newest[5])
            put("notes", newest[6])
        })
    }
}
