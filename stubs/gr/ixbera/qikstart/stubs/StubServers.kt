package gr.ixbera.qikstart.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Starts the local replacements of the five outside servers the app talks to (each file says which
 * server it stands in for): [ShareServer], [CarEtaServer], [GeocodeServer], [WeatherServer],
 * [ReleaseServer]. The app reads each server's address from the system property
 * `qikstart.server.<name>` (AppContainer); [startAll] sets those properties in this JVM.
 *
 * From the command line, once the tests are compiled (fixed ports 8781-8785, or from the port given):
 *   mvn -B -o org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test \
 *     -Dexec.mainClass=gr.ixbera.qikstart.stubs.StubServers [-Dexec.args=8781]
 * It prints the `-Dqikstart.server.<name>=...` settings that point a run at them.
 */
object StubServers {
    const val FIRST_PORT = 8781

    /**
     * Starts all five on [firstPort], [firstPort]+1, ... (0: free ports) and points the app at them;
     * with [keepSet], only those whose `qikstart.server.<name>` is not already set.
     */
    fun startAll(firstPort: Int = 0, keepSet: Boolean = false): List<StubServer> =
        listOf(ShareServer(), CarEtaServer(), GeocodeServer(), WeatherServer(), ReleaseServer())
            .filter { !keepSet || System.getProperty("qikstart.server.${it.name}") == null }.mapIndexed { i, server ->
            server.start(if (firstPort == 0) 0 else firstPort + i)
            System.setProperty("qikstart.server.${server.name}", server.address)
            server
        }

    @JvmStatic
    fun main(args: Array<String>) {
        startAll(args.firstOrNull()?.toInt() ?: FIRST_PORT).forEach { println("-Dqikstart.server.${it.name}=${it.address}") }
        Thread.currentThread().join()
    }
}

/** One HTTP request as a stand-in server sees it. */
class StubRequest(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String) {
    /** The body as a JSON object, or null when it is not one. */
    fun json(): JsonObject? = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
}

/** An HTTP reply: status and JSON body. */
class StubReply(val status: Int, val body: JsonElement = JsonObject(emptyMap()))

/** A JDK HttpServer on 127.0.0.1 that hands every request to [handle]. */
abstract class StubServer(
    /** The key of the app's address setting (`qikstart.server.<name>`). */
    val name: String,
    /** What follows host and port in the address the client is given. */
    private val addressPath: String = "",
) : AutoCloseable {
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port

    /** The address the app's client is pointed at. */
    val address: String get() = "http://127.0.0.1:$port$addressPath"

    abstract fun handle(request: StubRequest): StubReply

    fun start(port: Int = 0): StubServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange ->
            exchange.use {
                val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    val (key, value) = (it.split('=', limit = 2) + "").take(2)
                    URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
                }
                val headers = exchange.requestHeaders.entries.associate { (key, values) -> key.lowercase() to values.first() }
                val request = StubRequest(
                    exchange.requestMethod, exchange.requestURI.path, query, headers,
                    exchange.requestBody.readBytes().toString(Charsets.UTF_8),
                )
                val reply = runCatching { handle(request) }.getOrElse { StubReply(500) }
                val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
        http.start()
        server = http
        return this
    }

    override fun close() {
        server?.stop(0)
    }
}
