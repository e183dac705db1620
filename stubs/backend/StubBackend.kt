// Stand-in replacement for the SDK's own backend (not the real server): a small loopback HTTP server that
// serves the remote config file, keeps the events it receives, echoes live-server calls and answers purchases unpaid.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.StringReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class StubBackend(private val configFile: File, port: Int = 0) : Closeable {
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val url: String = "http://127.0.0.1:${server.address.port}"
    private val received = mutableListOf<JsonObject>()
    private val executor = Executors.newFixedThreadPool(4) { Thread(it, "stub-backend").apply { isDaemon = true } }

    init {
        server.executor = executor
        // GET /config?app=..&version=.. : the config file as it is on disk now
        route("/config") { ex ->
            val query = parseQuery(ex.requestURI.rawQuery)
            when {
                ex.requestMethod != "GET" || ex.requestURI.path != "/config" -> notFound(ex)
                query["app"].isNullOrBlank() -> send(ex, 400, error("missing app"))
                else -> send(ex, 200, configFile.readText(Charsets.UTF_8))
            }
        }
        // POST /events keeps a JSON array of event records; GET /events returns all of them
        route("/events") { ex ->
            when {
                ex.requestURI.path != "/events" -> notFound(ex)
                ex.requestMethod == "GET" -> send(ex, 200, JsonArray().apply { events().forEach { add(it) } }.toString())
                ex.requestMethod != "POST" -> notFound(ex)
                else -> {
                    val body = parse(readBody(ex))
                    if (body !is JsonArray || body.any { it !is JsonObject }) {
                        send(ex, 400, error("body must be a JSON array of objects"))
                    } else {
                        synchronized(received) { body.forEach { received.add(it.asJsonObject) } }
                        send(ex, 200, JsonObject().apply { addProperty("received", body.size()) }.toString())
                    }
                }
            }
        }
        // POST /live/{name} echoes the game's request
        route("/live/") { ex ->
            val name = ex.requestURI.path.removePrefix("/live/")
            if (ex.requestMethod != "POST" || name.isEmpty() || name.contains('/')) return@route notFound(ex)
            val body = parse(readBody(ex)) ?: return@route send(ex, 400, error("body is not JSON"))
            send(ex, 200, JsonObject().apply { addProperty("name", name); add("request", body) }.toString())
        }
        // POST /purchase: a billing stand-in that always answers unpaid
        route("/purchase") { ex ->
            if (ex.requestMethod != "POST" || ex.requestURI.path != "/purchase") return@route notFound(ex)
            readBody(ex)
            send(ex, 200, """{"valid":false}""")
        }
        // anything else
        route("/") { ex -> notFound(ex) }
    }

    fun start(): StubBackend {
        server.start()
        return this
    }

    fun events(): List<JsonObject> = synchronized(received) { received.map { it.deepCopy() } }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun route(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            try {
                handler(ex)
            } catch (e: Exception) {
                runCatching { send(ex, 500, error(e.toString())) }
            } finally {
                ex.close()
            }
        }
    }

    private fun readBody(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun parse(text: String): JsonElement? = if (text.isBlank()) null else try {
        JsonReader(StringReader(text)).use { reader ->
            reader.strictness = Strictness.STRICT
            JsonParser.parseReader(reader).takeIf { reader.peek() == JsonToken.END_DOCUMENT }
        }
    } catch (e: Exception) {
        null
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun error(message: String): String = JsonObject().apply { addProperty("error", message) }.toString()

    private fun notFound(ex: HttpExchange) = send(ex, 404, error("not found"))

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
