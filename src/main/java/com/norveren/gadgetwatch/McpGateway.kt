/*
 * Turns response text into a JSON tree, rejecting nesting beyond 64 with McpException("limit")
 * before parsing; malformed JSON and missing or non-string fields raise McpException("protocol").
 */
package com.norveren.gadgetwatch

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readUTF8Line
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.shared.AbstractTransport
import io.modelcontextprotocol.kotlin.sdk.shared.TransportSendOptions
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptRequest
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.JSONRPCMessage
import io.modelcontextprotocol.kotlin.sdk.types.ListPromptsRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListResourceTemplatesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.types.PaginatedRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequestParams

import java.io.ByteArrayOutputStream
import java.net.URI

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Numbers, booleans, JSON null, containers and absent keys all throw.
 */
private fun JsonObject.string(key: String): String = this[key].let { it as? JsonPrimitive }?.takeIf { it.isString }?.content ?: throw McpException("protocol")
/**
 * Absent gives "", but a present non-string still throws.
 */
private fun JsonObject.optional(key: String): String = if (this[key] == null) "" else string(key)

// Scans brackets outside of string literals and rejects nesting deeper than 64 before parsing.
internal fun boundedMcpJson(text: String): JsonElement {
    var depth = 0
    var quoted = false
    var escaped = false
    for (character in text) {
        when {
            quoted && escaped -> escaped = false
            // The escaped character is skipped, so in "a\"{" the brace stays quoted and uncounted.
            quoted && character == '\\' -> escaped = true
            quoted && character == '"' -> quoted = false
            quoted -> Unit
            character == '"' -> quoted = true
            character == '{' || character == '[' -> if (++depth > 64) throw McpException("limit")
            character == '}' || character == ']' -> depth--
        }
    }
    return try { Json.parseToJsonElement(text) } catch (e: Exception) { throw McpException("protocol") }
}

/*
 * Runs short-lived Model Context Protocol sessions against configured servers to list a server's
 * tools, resources and prompts, call a tool, read a resource or render a prompt as text. Every
 * public operation goes through session, which checks the connection, builds auth headers from the
 * stored secret, then connects an SDK Client over a BoundedTransport within one shared time budget
 * and closes both afterwards. The transport posts JSON-RPC over HTTP, optionally with an SSE
 * stream for replies, caps message sizes, and keeps the raw result object of the latest matching
 * reply. The gateway reads that raw result after each client call instead of the SDK's typed
 * value. Failures surface as McpException carrying a short reason code.
 */

/**
 * The secret lambda is looked up by connection id and is only consulted when the connection's auth
 * is not "none".
 */
class McpGateway(
    http: HttpClient,
    private val secret: suspend (String) -> String?,
    private val policy: McpNetworkPolicy = McpNetworkPolicy(),
) {
    /**
     * Redirects are not followed and non-2xx responses do not throw, so checkStatus alone decides
     * how a status is reported; a 3xx therefore ends as "protocol".
     */
    private val http = http.config { followRedirects = false; expectSuccess = false }
    /**
     * encodeDefaults makes default-valued fields appear in every outgoing message, and
     * ignoreUnknownKeys lets replies carry extra fields when decoded.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun close() = http.close()

    /**
     * Each kind is listed only when the server advertised the matching capability; resources and
     * resource templates are both gated on the resources capability.
     */
    suspend fun discover(connection: McpConnection): McpCatalog = session(connection) { client, transport ->
        val caps = client.serverCapabilities
        val rawTools = if (caps?.tools == null) emptyList() else transport.pages("tools") { cursor ->
            client.listTools(ListToolsRequest(PaginatedRequestParams(cursor = cursor)))
        }
        val rawResources = if (caps?.resources == null) emptyList() else transport.pages("resources") { cursor ->
            client.listResources(ListResourcesRequest(PaginatedRequestParams(cursor = cursor)))
        }
        val rawTemplates = if (caps?.resources == null) emptyList() else transport.pages("resourceTemplates") { cursor ->
            client.listResourceTemplates(ListResourceTemplatesRequest(PaginatedRequestParams(cursor = cursor)))
        }
        val rawPrompts = if (caps?.prompts == null) emptyList() else transport.pages("prompts") { cursor ->
            client.listPrompts(ListPromptsRequest(PaginatedRequestParams(cursor = cursor)))
        }
        // Rejects duplicates within each list: tools and prompts by name, resources by uri,
        // templates by uriTemplate.
        listOf(rawTools, rawResources, rawTemplates, rawPrompts).forEachIndexed { index, values ->
            val key = if (index == 3) "name" else if (index == 1) "uri" else if (index == 2) "uriTemplate" else "name"
            if (values.map { it.string(key) }.distinct().size != values.size) throw McpException("protocol")
        }
        val tools = rawTools.map { tool ->
            val name = tool.string("name")
            // Tool names must be 1 to 128 letters, digits, underscores, dots or hyphens, so
            // "get-weather" passes and "get weather" fails.
            if (!Regex("[A-Za-z0-9_.-]{1,128}").matches(name)) throw McpException("protocol")
            // The input schema must itself be an object whose type is exactly "object" before its
            // nested keywords are checked.
            val schema = tool["inputSchema"] as? JsonObject ?: throw McpException("protocol")
            if (schema["type"]?.jsonPrimitive?.content != "object") throw McpException("protocol")
            validateSchema(schema)
            // The digest is taken over the canonical form of the whole tool entry, so reordering
            // keys does not change it; the tool counts as read-only only when
            // annotations.readOnlyHint is literally true.
            McpTool(connection.id, name, tool.optional("description"), schema, SkillImports.digest(canonical(tool).toByteArray()), (tool["annotations"] as? JsonObject)?.get("readOnlyHint")?.jsonPrimitive?.booleanOrNull == true)
        }
        // Resources and templates share one list, with templates marked by the trailing true; a
        // prompt argument is required only when its required field is literally true.
        McpCatalog(tools,
            rawResources.map { McpResourceInfo(it.string("uri"), it.string("name"), it.optional("description")) } +
                rawTemplates.map { McpResourceInfo(it.string("uriTemplate"), it.string("name"), it.optional("description"), true) },
            rawPrompts.map { p -> McpPromptInfo(p.string("name"), p.optional("description"), (p["arguments"] as? JsonArray).orEmpty().map { a -> a.jsonObject.let { McpPromptArgument(it.string("name"), it.optional("description"), it["required"]?.jsonPrimitive?.booleanOrNull == true) } }) })
    }

    // Requests up to 32 pages; each page is read from the raw result the transport kept.
    private suspend fun BoundedTransport.pages(key: String, every: suspend (String?) -> Unit): List<JsonObject> {
        // seen holds every cursor already followed, so a server that hands back an earlier cursor
        // fails with "protocol" instead of looping.
        val values = mutableListOf<JsonObject>(); val seen = mutableSetOf<String>(); var cursor: String? = null
        // Each every call sends one list request and the page is then read from the transport's
        // raw result. Example: the first call passes a null cursor, the reply carries nextCursor
        // "a", the second call passes "a"; if that reply also says "a", seen.add fails. More than
        // 1000 entries in total also stops with "limit".
        repeat(32) { every(cursor); val r = result; (r[key] as? JsonArray ?: throw McpException("protocol")).forEach { values += it as? JsonObject ?: throw McpException("protocol") }; if (values.size > 1000) throw McpException("limit"); val next = r["nextCursor"]?.jsonPrimitive?.contentOrNull; if (next == null) return values; if (!seen.add(next)) throw McpException("protocol"); cursor = next }
        // Reached only when all 32 pages still pointed to another page.
        throw McpException("limit")
    }

    /**
     * The enabled-tools check runs before any network traffic, so a disabled tool never opens a
     * session.
     */
    suspend fun call(connection: McpConnection, toolName: String, args: JsonObject): String =
        if (toolName !in connection.enabledTools) throw McpException("policy") else session(connection) { client, transport ->
            client.callTool(CallToolRequest(CallToolRequestParams(toolName, arguments = args)))
            // The raw result is read rather than the SDK's return value, so content blocks stay as
            // JSON for the content helper.
            val result = transport.result
            // A tool error is thrown as McpException("tool").
            if (result["isError"]?.jsonPrimitive?.booleanOrNull == true) throw McpException("tool")
            val content = result["content"]?.let(::content).orEmpty()
            val structured =
                when (val value = result["structuredContent"]) {
                    null -> ""
                    is JsonObject -> value.toString()
                    else -> throw McpException("protocol")
                }
            // Throws only when both keys are absent, because an empty structuredContent object still
            // serializes to {}.
            if (result["content"] == null && structured.isEmpty()) throw McpException("protocol")
            // Content "a" with structured "{}" gives "a\n{}"; empty parts are dropped.
            listOf(content, structured).filter(String::isNotEmpty).joinToString("\n")
        }

    /**
     * Joins the text of every entry in the result's contents array.
     */
    suspend fun readResource(connection: McpConnection, uri: String): String = session(connection) { client, transport ->
        client.readResource(ReadResourceRequest(ReadResourceRequestParams(uri)))
        content(transport.result["contents"])
    }

    /**
     * Renders each message as one "role: content" line; a message without content or a
     * non-object message throws, which session reports as the transport failure or "protocol".
     */
    suspend fun getPrompt(connection: McpConnection, name: String, args: Map<String, String>): String = session(connection) { client, transport ->
        client.getPrompt(GetPromptRequest(GetPromptRequestParams(name, arguments = args)))
        val messages = transport.result["messages"] as? JsonArray ?: throw McpException("protocol")
        messages.joinToString("\n") { entry ->
            val message = entry.jsonObject
            "${message.string("role")}: ${
                content(
                    JsonArray(listOf(message["content"] ?: throw McpException("protocol"))),
                )
            }"
        }
    }

    /**
     * Blocks are joined with newlines and checked in order, so a block with both text and resource
     * yields its text.
     */
    private fun content(value: JsonElement?): String = (value as? JsonArray ?: throw McpException("protocol")).joinToString("\n") { block ->
        val o = block.jsonObject
        when {
            o["text"] != null -> o.string("text")
            // An embedded resource is wrapped in a one-element array and rendered by the same
            // rules, so it must carry text or further supported content.
            o["resource"] != null -> content(JsonArray(listOf(o.getValue("resource"))))
            // Resource links become "name: uri description"; trimEnd drops the trailing space when
            // the description part renders empty. Any other block kind throws "unsupported".
            o["type"]?.jsonPrimitive?.content == "resource_link" -> "${o.string("name")}: ${o.string("uri")} ${o.optional("description")}".trimEnd()
            else -> throw McpException("unsupported")
        }
    }

    /**
     * Only enabled connections using the "http" or "sse" transport may open a session;
     * policy.validate is applied to the URL before any traffic.
     */
    private suspend fun <T> session(connection: McpConnection, action: suspend (Client, BoundedTransport) -> T): T {
        if (!connection.enabled || connection.transport !in setOf("http", "sse")) throw McpException("policy")
        policy.validate(connection.url)
        // One monotonic clock covers both the secret lookup and the session, so the policy timeout
        // bounds the whole operation.
        val started = TimeSource.Monotonic.markNow()
        // Timeouts become "timeout" and caller cancellation is rethrown; any other failure while
        // building headers becomes "authorization".
        val headers = try { withTimeout(policy.timeoutMillis) { authHeaders(connection.auth, if (connection.auth == "none") null else secret(connection.id)) } } catch (e: TimeoutCancellationException) { throw McpException("timeout") } catch (e: CancellationException) { throw e } catch (e: McpException) { throw e } catch (e: Exception) { throw McpException("authorization") }
        // What the secret lookup used is subtracted: with a 30000 ms timeout and 1200 ms spent,
        // 28800 ms remain for connecting and the action.
        val remaining = policy.timeoutMillis - started.elapsedNow().inWholeMilliseconds; if (remaining <= 0) throw McpException("timeout")
        // The scope is a supervisor on the IO dispatcher and owns the SSE reading job, so that job
        // can be cancelled without touching the caller.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO); val transport = BoundedTransport(connection, headers, scope); val client = Client(Implementation("Agent Command", "1"))
        try {
            return withTimeout(remaining) { client.connect(transport); action(client, transport) }
        } catch (e: TimeoutCancellationException) {
            // Prefers the error the transport recorded, so a size limit or rejected reply that
            // stalled the session is reported instead of a plain timeout.
            throw transport.failure ?: McpException("timeout")
        } catch (e: CancellationException) {
            // Caller cancellation is rethrown unchanged; it must follow the timeout branch because
            // TimeoutCancellationException is a CancellationException.
            throw e
        } catch (e: McpException) {
            throw e
        } catch (e: Exception) {
            // Unexpected exceptions from the SDK or the action are likewise reported as the
            // recorded transport error when one exists.
            throw transport.failure ?: McpException("protocol")
        } finally {
            // Cancelling the scope stops the SSE reader before the client is closed.
            scope.cancel()
            // NonCancellable lets close, including the transport's session DELETE, run even when
            // the caller was cancelled.
            withContext(NonCancellable) { client.close() }
        }
    }

    /**
     * Turns the auth mode and stored secret into extra request headers; secrets over 131072
     * characters are refused before parsing.
     */
    internal fun authHeaders(auth: String, saved: String?): Map<String, String> {
        if (saved != null && saved.length > 131_072) throw McpException("policy")
        // Bearer and oauth need a non-blank secret; headers and custom need a JSON object whose
        // values are all strings, and any parse or shape error becomes "authorization". Unknown
        // modes are "policy".
        val headers: Map<String, String> = when (auth) {
            "none" -> emptyMap()
            "bearer", "oauth" -> saved?.takeIf(String::isNotBlank)?.let { mapOf("Authorization" to "Bearer $it") } ?: throw McpException("authorization")
            "headers", "custom" -> try { saved?.let { boundedMcpJson(it) }?.jsonObject?.mapValues { (_, v) -> (v as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: throw McpException("authorization") } ?: throw McpException("authorization") } catch (e: McpException) { throw e } catch (e: Exception) { throw McpException("authorization") }
            else -> throw McpException("policy")
        }
        // Headers the transport sets itself may not be overridden.
        val blocked = setOf("host", "content-length", "content-type", "accept", "connection", "cookie", "transfer-encoding", "upgrade", "trailer", "expect", "proxy-connection", "accept-encoding", "mcp-session-id", "mcp-protocol-version")
        // Names are compared case-insensitively, so "X-Key" and "x-key" together fail. At most 16
        // headers, names of 1 to 64 letters, digits or hyphens, values up to 8192 characters
        // without control characters or DEL.
        if (headers.keys.map { it.lowercase() }.distinct().size != headers.size || headers.size > 16 || headers.any { (n, v) ->
                !Regex("[A-Za-z0-9-]{1,64}").matches(n) || n.lowercase() in blocked || v.length > 8_192 || v.any { it.code < 32 || it.code == 127 } }) throw McpException("policy")
        return headers
    }

    /**
     * 401 and 403 become "authorization", other non-2xx statuses "protocol"; a declared
     * Content-Length over the cap fails early, and a missing one counts as 0 so reading enforces
     * the cap.
     */
    private fun checkStatus(response: HttpResponse) { if (response.status.value in setOf(401, 403)) throw McpException("authorization"); if (response.status.value !in 200..299) throw McpException("protocol"); if ((response.headers["Content-Length"]?.toLongOrNull() ?: 0L) > policy.maxResponseBytes) throw McpException("limit") }
    /**
     * Reads 4096-byte chunks and fails as soon as the total would pass maxResponseBytes, then
     * decodes the bytes as UTF-8.
     */
    private suspend fun bounded(channel: ByteReadChannel): String { val out = ByteArrayOutputStream(); val buffer = ByteArray(4096); while (true) { val read = channel.readAvailable(buffer); if (read == -1) break; if (out.size() + read > policy.maxResponseBytes) throw McpException("limit"); out.write(buffer, 0, read) } ; return String(out.toByteArray(), Charsets.UTF_8) }
    /**
     * Minimal server-sent-events reader: a blank line dispatches the collected event and data, and
     * emit returning true stops reading; other fields such as id and retry are ignored.
     */
    private suspend fun events(channel: ByteReadChannel, emit: suspend (event: String, data: String) -> Boolean) {
        // consumed counts line bytes plus one per line break, so the whole stream, not only each
        // line, stays within maxResponseBytes.
        var event = ""; val data = StringBuilder(); var consumed = 0
        while (true) {
            val line = channel.readUTF8Line(policy.maxResponseBytes) ?: break
            consumed += line.toByteArray().size + 1; if (consumed > policy.maxResponseBytes) throw McpException("limit")
            // Example: "event: message", "data: {}", "" dispatches ("message", "{}"). Several data
            // lines are joined with newlines; a blank line without data just resets.
            if (line.isEmpty()) { if (data.isNotEmpty() && emit(event, data.toString().removeSuffix("\n"))) return; event = ""; data.clear() }
            else if (line.startsWith("event:")) event = line.substring(6).trimStart()
            else if (line.startsWith("data:")) data.appendLine(line.substring(5).removePrefix(" "))
        }
        // Data left when the stream ends without a final blank line is still dispatched.
        if (data.isNotEmpty()) emit(event, data.toString().removeSuffix("\n"))
    }

    /**
     * Structural check of a tool's JSON Schema: it checks keyword shapes, not validation
     * semantics, and walks subschemas at most 32 levels deep.
     */
    private fun validateSchema(v: JsonElement, depth: Int = 0) {
        // Boolean schemas, true or false as JSON literals, are accepted as they are.
        if (depth > 32) throw McpException("limit"); if (v is JsonPrimitive && v.booleanOrNull != null && v.isString.not()) return
        val schema = v as? JsonObject ?: throw McpException("protocol")
        // Helper for keywords that must be arrays of distinct strings.
        fun strings(value: JsonElement?): List<String> = ((value as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: throw McpException("protocol") } ?: throw McpException("protocol")).also { if (it.distinct().size != it.size) throw McpException("protocol") }
        schema["type"]?.let { value ->
            val types = if (value is JsonArray) strings(value) else listOf((value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: throw McpException("protocol"))
            // type may be one string or a non-empty array of distinct standard type names.
            if (types.isEmpty() || types.any { it !in setOf("object", "array", "string", "number", "integer", "boolean", "null") }) throw McpException("protocol")
        }
        schema["required"]?.let { strings(it) }
        // Keywords whose value is a map of names to subschemas; each subschema is checked one
        // level deeper.
        setOf("properties", "patternProperties", "\$defs", "definitions", "dependentSchemas").forEach { k -> schema[k]?.let { (it as? JsonObject ?: throw McpException("protocol")).values.forEach { child -> validateSchema(child, depth + 1) } } }
        setOf("additionalProperties", "unevaluatedProperties", "additionalItems", "contains", "not", "if", "then", "else", "propertyNames").forEach { k -> schema[k]?.let { validateSchema(it, depth + 1) } }
        // Combinators and prefixItems must be non-empty arrays of subschemas.
        setOf("allOf", "anyOf", "oneOf", "prefixItems").forEach { k -> schema[k]?.let { val a = it as? JsonArray ?: throw McpException("protocol"); if (a.isEmpty()) throw McpException("protocol"); a.forEach { child -> validateSchema(child, depth + 1) } } }
        schema["items"]?.let { if (it is JsonArray) it.forEach { child -> validateSchema(child, depth + 1) } else validateSchema(it, depth + 1) }
        // enum must be a non-empty array with no repeated values.
        schema["enum"]?.let { (it as? JsonArray)?.takeIf { values -> values.isNotEmpty() && values.distinct().size == values.size } ?: throw McpException("protocol") }
        setOf("\$ref", "\$schema", "pattern", "format").forEach { k -> schema[k]?.let { if ((it as? JsonPrimitive)?.isString != true) throw McpException("protocol") } }
        // Count keywords must be JSON numbers that read as non-negative whole numbers, so 1.5, -1
        // and "3" all fail.
        setOf("minLength", "maxLength", "minItems", "maxItems", "minProperties", "maxProperties", "minContains", "maxContains").forEach { k -> schema[k]?.let { if ((it as? JsonPrimitive)?.isString != false || (it as JsonPrimitive).longOrNull?.let { n -> n < 0 } != false) throw McpException("protocol") } }
        // Numeric bounds must be finite JSON numbers, so 1e400, which reads as infinity, fails;
        // multipleOf must also be above zero.
        setOf("minimum", "maximum", "exclusiveMinimum", "exclusiveMaximum", "multipleOf").forEach { k -> schema[k]?.let { if ((it as? JsonPrimitive)?.isString != false || (it as JsonPrimitive).doubleOrNull?.let { n -> !n.isFinite() } != false || (k == "multipleOf" && it.double <= 0.0)) throw McpException("protocol") } }
    }
    /**
     * Serialises with keys sorted at every level and no whitespace: {"b":1,"a":{"d":3,"c":4}}
     * becomes {"a":{"c":4,"d":3},"b":1}.
     */
    private fun canonical(e: JsonElement): String = when (e) { is JsonObject -> e.toSortedMap().entries.joinToString(",", "{", "}") { JsonPrimitive(it.key).toString() + ":" + canonical(it.value) }; is JsonArray -> e.joinToString(",", "[", "]") { canonical(it) }; else -> e.toString() }

    /**
     * Inner class, so it shares the gateway's HTTP client, JSON settings, policy and reading
     * helpers.
     */
    private inner class BoundedTransport(val connection: McpConnection, val auth: Map<String, String>, val scope: CoroutineScope) : AbstractTransport() {
        /**
         * SSE reading job, launched in the session's scope and cancelled by close.
         */
        private var stream: Job? = null
        /**
         * Completed with the posting URL from the first endpoint event; send waits on it in sse
         * mode.
         */
        private val endpoint = CompletableDeferred<String>()
        /**
         * Session id taken from the Mcp-Session-Id response header and sent on later posts and on
         * the closing DELETE.
         */
        private var sessionId: String? = null
        /**
         * protocolVersion from the initialize result, sent as a header on every later request.
         */
        private var version: String? = null
        /**
         * Last transport error, read by session to report the precise cause.
         */
        @Volatile var failure: McpException? = null
        /**
         * Id and method of the outstanding request; a reply must carry this id, and both are
         * cleared once it is matched.
         */
        @Volatile private var expectedId: JsonElement? = null
        @Volatile private var expectedMethod: String? = null
        /**
         * Raw result object of the latest matched reply, read by the gateway right after each
         * client call.
         */
        @Volatile var result: JsonObject = JsonObject(emptyMap())

        /**
         * In http mode nothing is opened here; replies come back in the POST responses. In sse mode
         * it opens a long-lived GET event stream: an "endpoint" event sets the URL for later posts,
         * and message events or unnamed events go to receive. When the stream ends or any error
         * occurs, the failure is stored and the endpoint deferred is failed so that waiters are
         * released. The transport's error callback is then invoked.
         */
        override suspend fun start() {
            if (connection.transport == "sse") {
                stream = scope.launch {
                    try {
                        val request = HttpRequestBuilder()
                        request.url(connection.url)
                        auth.forEach { (key, value) -> request.header(key, value) }
                        request.header("Accept", "text/event-stream")
                        request.method = HttpMethod.Get
                        // The handler runs inside execute, so the response stays open only while it reads the stream.
                        HttpStatement(request, http).execute { response ->
                            checkStatus(response)
                            events(response.bodyAsChannel()) { event, data ->
                                if (event == "endpoint") {
                                    val base: URI = policy.validate(connection.url)
                                    // A relative endpoint resolves against the validated configured URL, and the result
                                    // must itself pass policy.
                                    val next = base.resolve(data)
                                    policy.validate(next.toString())
                                    // The endpoint must keep the configured URL's scheme, host and port.
                                    if (next.scheme != base.scheme || next.host != base.host || next.port != base.port) {
                                        throw McpException("policy")
                                    }
                                    // A second endpoint event fails, since the endpoint can be completed only once.
                                    if (!endpoint.complete(next.toString())) throw McpException("protocol")
                                    false
                                } else {
                                    if (event == "message" || event.isEmpty()) receive(data)
                                    false
                                }
                            }
                        }
                        // A closed event stream counts as a lost connection.
                        throw McpException("connection")
                    } catch (error: CancellationException) {
                        // Rethrown so cancellation is not recorded as a connection failure.
                        throw error
                    } catch (error: Exception) {
                        // Any other error is reported as a "connection" failure.
                        failure = error as? McpException ?: McpException("connection")
                        // Fails whoever is awaiting the endpoint before the error callback runs.
                        endpoint.completeExceptionally(failure!!)
                        _onError(failure!!)
                    }
                }
                // A stream that fails before an endpoint arrives fails this wait with the recorded
                // failure.
                endpoint.await()
            }
        }

        /**
         * Posts one JSON-RPC message and, unless the server answers 202 or 204 or the transport is
         * sse, feeds the reply through receive.
         */
        override suspend fun send(message: JSONRPCMessage, options: TransportSendOptions?) {
            val text = json.encodeToString(message); val wire = json.parseToJsonElement(text).jsonObject
            // Only requests, which have both method and id, set the expected reply; notifications
            // and client responses leave it alone.
            if (wire["method"] != null && wire["id"] != null) { expectedId = wire["id"]; expectedMethod = wire["method"]?.jsonPrimitive?.content }
            // Outgoing messages share the response cap.
            if (text.toByteArray().size > policy.maxResponseBytes) throw McpException("limit")
            try {
                // In sse mode the post goes to the announced endpoint and waits for it; in http
                // mode it goes to the configured URL.
                http.preparePost(if (connection.transport == "sse") endpoint.await() else connection.url) {
                    auth.forEach { (k, v) -> header(k, v) }; contentType(ContentType.Application.Json)
                    header(HttpHeaders.Accept, "application/json, text/event-stream")
                    sessionId?.let { header("Mcp-Session-Id", it) }; version?.let { header("MCP-Protocol-Version", it) }; setBody(text)
                }.execute { response ->
                    checkStatus(response)
                    val session = response.headers["Mcp-Session-Id"]
                    if (session != null) {
                        // Session ids longer than 256 characters, or holding any character outside visible ASCII
                        // 33..126, are rejected; a valid id replaces any earlier one.
                        if (session.length > 256 || !session.all { it.code in 33..126 }) {
                            throw McpException("protocol")
                        }
                        sessionId = session
                    }
                    // A 202 or 204 reply carries no body: the reply, if any, arrives elsewhere.
                    if (response.status.value != 202 && response.status.value != 204) {
                        // For an sse transport, this body is only read within the bound and its content is
                        // dropped.
                        if (connection.transport == "sse") {
                            bounded(response.bodyAsChannel())
                        } else if (response.contentType()?.match(ContentType.Text.EventStream) == true) {
                            events(response.bodyAsChannel()) { event, data ->
                                if (event == "message" || event.isEmpty()) {
                                    receive(data)
                                    val reply = json.parseToJsonElement(data).jsonObject
                                    // True only for an event whose non-null id equals the id of the sent request, so
                                    // notifications keep the stream going.
                                    reply["id"] != null && reply["id"] == wire["id"]
                                } else false
                            }
                        } else if (response.contentType()?.match(ContentType.Application.Json) == true) {
                            // A JSON reply is read under the byte cap before parsing.
                            receive(bounded(response.bodyAsChannel()))
                        } else throw McpException("protocol")
                    }
                }
            } catch (e: McpException) {
                // Recorded before rethrowing so session can still report it if the SDK swallows
                // the exception.
                failure = e; throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other I/O or HTTP failure is recorded and reported as "connection".
                val error = McpException("connection"); failure = error; throw error
            }
        }

        /**
         * Checks an incoming message, records a matched result, then hands the message to the SDK.
         */
        private suspend fun receive(data: String) {
            // Secrets are every header value plus its form without "Bearer ", so "Bearer abc"
            // yields "Bearer abc" and "abc".
            val wire = boundedMcpJson(data).jsonObject; val secrets = auth.values.flatMap { listOf(it, it.removePrefix("Bearer ")) }.filter(String::isNotEmpty)
            // A message that echoes any credential, in a key or a string value, is rejected.
            fun leaks(e: JsonElement): Boolean = when (e) { is JsonObject -> e.isNotEmpty() && e.any { (k, v) -> secrets.any { k.contains(it) } || leaks(v) }; is JsonArray -> e.any(::leaks); is JsonPrimitive -> e.isString && secrets.any { e.content.contains(it) } }
            if (leaks(wire)) throw McpException("protocol")
            // Every message must declare jsonrpc "2.0".
            if (wire["jsonrpc"]?.jsonPrimitive?.content != "2.0") throw McpException("protocol")
            if (wire["result"] != null || wire["error"] != null) {
                // A reply must match the outstanding request: after id 3 is matched the
                // expectation is cleared, so a second reply with id 3 fails.
                if (wire["id"] == null || wire["id"] != expectedId) throw McpException("protocol")
                // JSON-RPC error replies are not passed to the SDK; they stop the operation as
                // "protocol".
                if (wire["error"] != null) throw McpException("protocol")
                result = wire["result"] as? JsonObject ?: throw McpException("protocol")
                // Only the initialize reply sets the protocol version header value.
                if (expectedMethod == "initialize") version = result["protocolVersion"]?.jsonPrimitive?.contentOrNull
                expectedId = null; expectedMethod = null
            }
            // Requests and notifications from the server reach the SDK only after passing the
            // checks above.
            _onMessage.invoke(json.decodeFromString<JSONRPCMessage>(data))
        }

        /**
         * Called through client.close in session's finally block.
         */
        override suspend fun close() {
            // Stops the SSE reader.
            stream?.cancel()
            // In http mode with a session id, sends DELETE to end the server session; any error
            // other than cancellation is ignored.
            if (connection.transport == "http" && sessionId != null) try { http.prepareDelete(connection.url) { auth.forEach { (k, v) -> header(k, v) }; header("Mcp-Session-Id", sessionId!!); version?.let { header("MCP-Protocol-Version", it) } }.execute { } } catch (e: CancellationException) { throw e } catch (e: Exception) {}
            // Notifies the SDK that the transport is closed.
            invokeOnCloseCallback()
        }
    }
}
