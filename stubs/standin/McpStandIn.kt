// Stand-in: the MCP servers a user adds under Connections, one server made with the MCP Kotlin SDK's server side.
// Streamable HTTP at /mcp (and /mcp-oauth, which wants a bearer from OAuthStandIn), HTTP+SSE at /sse.
package standin

import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.ServerSession
import io.modelcontextprotocol.kotlin.sdk.shared.AbstractTransport
import io.modelcontextprotocol.kotlin.sdk.shared.TransportSendOptions
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.JSONRPCMessage
import io.modelcontextprotocol.kotlin.sdk.types.ListResourceTemplatesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListResourceTemplatesResult
import io.modelcontextprotocol.kotlin.sdk.types.McpJson
import io.modelcontextprotocol.kotlin.sdk.types.Method
import io.modelcontextprotocol.kotlin.sdk.types.PromptArgument
import io.modelcontextprotocol.kotlin.sdk.types.PromptMessage
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceResult
import io.modelcontextprotocol.kotlin.sdk.types.ResourceTemplate
import io.modelcontextprotocol.kotlin.sdk.types.Role
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.TextResourceContents
import io.modelcontextprotocol.kotlin.sdk.types.ToolAnnotations
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Carries one client's messages between the HTTP handlers and its SDK server session. */
private class Bridge(val session: String) : AbstractTransport() {
    private val gate = Mutex()
    private val replies = mutableListOf<JSONRPCMessage>()
    /** Set for HTTP+SSE, where replies go out on the event stream. */
    var stream: ((JSONRPCMessage) -> Unit)? = null
    override suspend fun start() {}
    override suspend fun send(message: JSONRPCMessage, options: TransportSendOptions?) { stream?.invoke(message) ?: replies.add(message) }
    override suspend fun close() = invokeOnCloseCallback()
    /** The SDK answers a request inside _onMessage, so its replies are the ones sent meanwhile. */
    fun deliver(text: String): List<JSONRPCMessage> = runBlocking {
        gate.withLock { replies.clear(); _onMessage(McpJson.decodeFromString<JSONRPCMessage>(text)); replies.toList() }
    }
}

private val bridges = ConcurrentHashMap<String, Bridge>()

private fun number(value: Double) = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

private fun read(uri: String, server: Server): ReadResourceResult {
    val text = when {
        uri == "stand-in://about" -> "Stand-in MCP server with tools ${server.tools.keys.sorted()} and prompts ${server.prompts.keys.sorted()}."
        uri.startsWith("greeting://") && uri.length > 11 -> "Hello, ${uri.removePrefix("greeting://")}!"
        else -> throw IllegalArgumentException("Resource not found: $uri")
    }
    return ReadResourceResult(listOf(TextResourceContents(text, uri, "text/plain")))
}

private val server = Server(
    Implementation("Stand-in MCP", "1"),
    ServerOptions(ServerCapabilities(tools = ServerCapabilities.Tools(), resources = ServerCapabilities.Resources(), prompts = ServerCapabilities.Prompts())),
) {
    addTool(
        "add", "Adds two numbers.",
        ToolSchema(buildJsonObject { putJsonObject("a") { put("type", "number") }; putJsonObject("b") { put("type", "number") } }, listOf("a", "b")),
        toolAnnotations = ToolAnnotations(readOnlyHint = true),
    ) { request ->
        val a = request.arguments?.get("a")?.jsonPrimitive?.doubleOrNull
        val b = request.arguments?.get("b")?.jsonPrimitive?.doubleOrNull
        if (a == null || b == null) CallToolResult(listOf(TextContent("a and b must be numbers, got ${request.arguments}")), isError = true)
        else CallToolResult(listOf(TextContent("${number(a)} + ${number(b)} = ${number(a + b)}")), structuredContent = buildJsonObject { put("sum", a + b) })
    }
    addResource("stand-in://about", "about", "What this server offers", "text/plain") { request -> read(request.uri, this@Server) }
    addPrompt("summarize", "Asks for a one-sentence summary", listOf(PromptArgument("topic", required = true), PromptArgument("tone"))) { request ->
        val topic = request.arguments?.get("topic") ?: throw IllegalArgumentException("topic is required")
        GetPromptResult(listOf(PromptMessage(Role.User, TextContent("Summarize $topic in one ${request.arguments?.get("tone") ?: "plain"} sentence."))))
    }
}

/** A new SDK session on a new bridge; the SDK's Server lists no templates, so the session adds them. */
private fun open(): Bridge = Bridge(UUID.randomUUID().toString()).also { bridge ->
    val session: ServerSession = runBlocking { server.createSession(bridge) }
    session.setRequestHandler<ListResourceTemplatesRequest>(Method.Defined.ResourcesTemplatesList) { _, _ ->
        ListResourceTemplatesResult(listOf(ResourceTemplate("greeting://{name}", "greeting", "Greets a name", "text/plain")))
    }
    session.setRequestHandler<ReadResourceRequest>(Method.Defined.ResourcesRead) { request, _ -> read(request.uri, server) }
    bridges[bridge.session] = bridge
}

/** Streamable HTTP: a POST gets its reply as JSON, DELETE ends the session. */
private fun streamable(call: Call, protected: Boolean): Answer {
    val resource = StandIn.base + call.path
    if (protected && !oauthTokenValid(call.bearer, resource)) return Answer.json(401, buildJsonObject { put("error", "invalid_token") },
        mapOf("WWW-Authenticate" to "Bearer resource_metadata=\"${StandIn.base}/.well-known/oauth-protected-resource${call.path}\""))
    val id = call.headers["mcp-session-id"]
    // Any request without an Mcp-Session-Id header opens a new session here, whatever its method.
    // The MCP Streamable HTTP transport instead starts a session only with the initialize request,
    // and a server that requires sessions should answer other requests that lack the header with
    // 400.
    val bridge = if (id == null) open() else bridges[id] ?: return Answer.error(404, "Unknown session")
    if (call.method == "DELETE") { bridges.remove(bridge.session); runBlocking { bridge.close() }; return Answer(200, ByteArray(0)) }
    // A GET is not told apart from a POST here: it goes to deliver like any message and never
    // opens a server-to-client event stream. Under the Streamable HTTP transport, a server must
    // answer such a GET either with a text/event-stream or with 405.
    val replies = bridge.deliver(call.text)
    val headers = mapOf("Mcp-Session-Id" to bridge.session)
    // Every reply goes back as a single JSON body. The Streamable HTTP transport also lets a
    // server answer a POST with a text/event-stream and send several messages on it, which this
    // route never does.
    return if (replies.isEmpty()) Answer(202, ByteArray(0), headers = headers)
    else Answer(200, McpJson.encodeToString(replies.single()).encodeToByteArray(), headers = headers)
}

internal fun StandIn.mcpRoutes() {
    route("*", "/mcp") { streamable(it, protected = false) }
    route("*", "/mcp-oauth") { streamable(it, protected = true) }
    // HTTP+SSE: GET /sse holds an event stream that announces where to post; replies come back on it.
    raw("*", "/sse") { exchange ->
        val bridge = open(); val queue = LinkedBlockingQueue<String>()
        bridge.stream = { queue += "event: message\ndata: ${McpJson.encodeToString(it)}\n\n" }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        try {
            queue += "event: endpoint\ndata: /sse-message?session=${bridge.session}\n\n"
            // Comments keep probing the connection, so the stream ends soon after the client leaves (or after 5 minutes).
            repeat(600) { out.write((queue.poll(500, TimeUnit.MILLISECONDS) ?: ": ping\n\n").encodeToByteArray()); out.flush() }
        } catch (_: Exception) {
        } finally { bridges.remove(bridge.session); runBlocking { bridge.close() } }
    }
    route("*", "/sse-message") { call ->
        val bridge = bridges[call.query["session"]] ?: return@route Answer.error(404, "Unknown session")
        bridge.deliver(call.text)
        Answer(202, ByteArray(0))
    }
}
