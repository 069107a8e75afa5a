// Stand-in for every outside HTTPS service the app calls (LLM providers, web search, hosted speech, outdoor data,
// model files, MCP servers and their sign-in, paired host computers). None of them can be reached here, so one
// in-process server on loopback answers in their place, each service computing its answers from the request.
// The app's URLs stay as written: start() points the JVM's https proxy at a CONNECT proxy that tunnels every
// host to this server, whose certificate (made by the build, trusted through javax.net.ssl.trustStore) names
// those hosts. URLs a user types (custom endpoints, MCP servers, hosts, files) use base, on 127.0.0.1 directly.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/** One request as a service sees it. Header names are lower-case. */
class Call(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val text: String get() = body.decodeToString()
    fun json(): JsonObject = Json.parseToJsonElement(text).jsonObject
    /** The bearer token of the Authorization header, or null. */
    val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.takeIf { it != headers["authorization"] }
}

class Answer(val status: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
            Answer(status, body.toString().encodeToByteArray(), "application/json", headers)
        fun text(status: Int, body: String, type: String = "text/plain") = Answer(status, body.encodeToByteArray(), type)
        fun error(status: Int, message: String) = json(status, buildJsonObject { put("error", message) })
    }
}

object StandIn {
    private class Route(val host: String, val prefix: String, val handler: (HttpExchange, Call?) -> Unit)

    private val routes = CopyOnWriteArrayList<Route>()
    private var server: HttpsServer? = null
    private var proxy: ServerSocket? = null

    /** Service name -> the key this run configured; services refuse any other. */
    val keys: MutableMap<String, String> = ConcurrentHashMap()

    /** Paths whose answer could not be written whole because the client hung up. */
    val hungUp: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val port: Int get() = checkNotNull(server) { "StandIn.start() first" }.address.port
    val base: String get() = "https://127.0.0.1:$port"

    fun route(host: String, prefix: String, handler: (Call) -> Answer) {
        routes += Route(host, prefix) { exchange, call -> reply(exchange, handler(call!!)) }
    }

    /** For streaming answers (SSE): the handler writes the exchange itself. */
    fun raw(host: String, prefix: String, handler: (HttpExchange) -> Unit) {
        routes += Route(host, prefix) { exchange, _ -> handler(exchange) }
    }

    @Synchronized
    fun start(): StandIn {
        if (server != null) return this
        val password = "standin".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("standin.keystore", "app/target/standin/standin.p12")).use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        val loopback = InetAddress.getLoopbackAddress()
        server = HttpsServer.create(InetSocketAddress(loopback, 0), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "standin").apply { isDaemon = true } }
            createContext("/") { dispatch(it) }
            start()
        }
        proxy = ServerSocket(0, 64, loopback).also { socket ->
            thread(isDaemon = true, name = "standin-proxy") { while (!socket.isClosed) runCatching { tunnel(socket.accept()) } }
        }
        System.setProperty("https.proxyHost", loopback.hostAddress)
        System.setProperty("https.proxyPort", proxy!!.localPort.toString())
        providerRoutes()
        searchRoutes()
        speechRoutes()
        outdoorRoutes()
        modelFileRoutes()
        hostRoutes()
        mcpRoutes()
        oauthRoutes()
        return this
    }

    private fun dispatch(exchange: HttpExchange) {
        try {
            val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val path = exchange.requestURI.rawPath
            val route = routes.filter { (it.host == host || it.host == "*") && path.startsWith(it.prefix) }
                .maxWithOrNull(compareBy({ it.prefix.length }, { it.host != "*" }))
            if (route == null) return reply(exchange, Answer.error(404, "No stand-in for $host$path"))
            val call = Call(
                exchange.requestMethod, host, path,
                exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                },
                exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.first() },
                exchange.requestBody.readBytes(),
            )
            route.handler(exchange, call)
        } catch (failure: IOException) {
            hungUp += exchange.requestURI.rawPath
        } catch (failure: Exception) {
            runCatching { reply(exchange, Answer.error(500, failure.toString())) }
        } finally {
            exchange.close()
        }
    }

    private fun reply(exchange: HttpExchange, answer: Answer) {
        exchange.responseHeaders.add("Content-Type", answer.type)
        answer.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        if (answer.body.isNotEmpty()) exchange.responseBody.use { it.write(answer.body) }
    }

    /** CONNECT host:port -> this server, whatever the host. */
    private fun tunnel(client: Socket) {
        thread(isDaemon = true, name = "standin-tunnel") {
            client.use {
                val input = client.getInputStream()
                val head = StringBuilder()
                while (!head.endsWith("\r\n\r\n")) {
                    val byte = input.read()
                    if (byte < 0) return@thread
                    head.append(byte.toChar())
                }
                val out = client.getOutputStream()
                if (!head.startsWith("CONNECT ")) {
                    out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
                    return@thread
                }
                Socket(InetAddress.getLoopbackAddress(), port).use { upstream ->
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    out.flush()
                    val back = thread(isDaemon = true) { pipe(upstream.getInputStream(), out) }
                    pipe(input, upstream.getOutputStream())
                    back.join()
                }
            }
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        runCatching {
            val buffer = ByteArray(16384)
            while (true) {
                val n = from.read(buffer)
                if (n < 0) break
                to.write(buffer, 0, n)
                to.flush()
            }
        }
        runCatching { to.close() }
    }
}
