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
package com.norveren.gadgetwatch

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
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
            client.listTools(ListToolsRequest(PaginatedRequestParams(cursor)))
        }
        val rawResources = if (caps?.resources == null) emptyList() else transport.pages("resources") { cursor ->
            client.listResources(ListResourcesRequest(PaginatedRequestParams(cursor)))
        }
        val rawTemplates = if (caps?.resources == null) emptyList() else transport.pages("resourceTemplates") { cursor ->
            client.listResourceTemplates(ListResourceTemplatesRequest(PaginatedRequestParams(cursor)))
        }
        val rawPrompts = if (caps?.prompts == null) emptyList() else transport.pages("prompts") { cursor ->
            client.listPrompts(ListPromptsRequest(PaginatedRequestParams(cursor)))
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
            client.callTool(CallToolRequest(CallToolRequestParams(toolName, args)))
            // The raw result is read rather than the SDK's return value, so content blocks stay as
            // JSON for the content helper.
            val r = transport.result
            val text = content(r["content"] ?: throw McpException("protocol"))
            // A tool error is returned as text, not thrown; an error with no text gives the fixed
            // message.
            if (r["isError"]?.jsonPrimitive?.booleanOrNull == true) text.ifEmpty { "MCP tool failed." } else text
        }

    /**
     * Joins the text of every entry in the result's contents array.
     */
    suspend fun readResource(connection: McpConnection, uri: String): String = session(connection) { client, transport ->
        client.readResource(ReadResourceRequest(ReadResourceRequestParams(uri)))
        content(transport.result["contents"] ?: throw McpException("protocol"))
    }

    /**
     * Only each message's content is kept, so roles are dropped; a message without content or a
     * non-object message throws, which session reports as the transport failure or "protocol".
     */
    suspend fun getPrompt(connection: McpConnection, name: String, args: Map<String, String>): String = session(connection) { client, transport ->
        client.getPrompt(GetPromptRequest(GetPromptRequestParams(name, args)))
        val messages = transport.result["messages"] as? JsonArray ?: throw McpException("protocol")
        content(JsonArray(messages.map { it.jsonObject.getValue("content") }))
    }

    /**
     * Blocks are joined with newlines and checked in order, so a block with both text and resource
     * yields its text.
     */
    private fun content(value: JsonElement): String = (value as? JsonArray ?: throw McpException("protocol")).joinToString("\n") { block ->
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
    private suspend fun <T> session(c: McpConnection, action: suspend (Client, BoundedTransport) -> T): T {
        if (!c.enabled || c.transport !in setOf("http", "sse")) throw McpException("policy")
        policy.validate(c.url)
        // One monotonic clock covers both the secret lookup and the session, so the policy timeout
        // bounds the whole operation.
        val started = TimeSource.Monotonic.markNow()
        // Timeouts become "timeout" and caller cancellation is rethrown; any other failure while
        // building headers becomes "authorization".
        val headers = try { withTimeout(policy.timeoutMillis) { authHeaders(c.auth, if (c.auth == "none") null else secret(c.id)) } } catch (e: TimeoutCancellationException) { throw McpException("timeout") } catch (e: CancellationException) { throw e } catch (e: McpException) { throw e } catch (e: Exception) { throw McpException("authorization") }
        // What the secret lookup used is subtracted: with a 30000 ms timeout and 1200 ms spent,
        // 28800 ms remain for connecting and the action.
        val remaining = policy.timeoutMillis - started.elapsedNow().inWholeMilliseconds; if (remaining <= 0) throw McpException("timeout")
        // The scope is a supervisor on the IO dispatcher and owns the SSE reading job, so that job
        // can be cancelled without touching the caller.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO); val transport = BoundedTransport(c, headers, scope); val client = Client(Implementation("Agent Command", "1"))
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
    private fun checkStatus(r: HttpResponse) { if (r.status.value in setOf(401, 403)) throw McpException("authorization"); if (r.status.value !in 200..299) throw McpException("protocol"); if ((r.headers["Content-Length"]?.toLongOrNull() ?: 0L) > policy.maxResponseBytes) throw McpException("limit") }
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
    private inner class BoundedTransport(val c: McpConnection, val auth: Map<String, String>, val scope: CoroutineScope) : AbstractTransport() {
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
         * In http mode nothing is opened here; replies come back in the POST responses.
         */
        override suspend fun start() {
            if (c.transport == "sse") {
                stream = scope.launch {
                    try {
                        // Opens the event stream with the connection's auth headers.
                        http.prepareGet(c.url) {
                            auth.forEach { (k, v) -> header(k, v) }; contentType(ContentType.Application.Json)
                            header(HttpHeaders.Accept, "application/json, text/event-stream")
                        }.execute { response ->
                            checkStatus(response)
                            // The stream must declare text/event-stream, ignoring parameters such
                            // as charset.
                            if (response.contentType()?.withoutParameters() != ContentType.Text.EventStream) throw McpException("protocol")
                            var endpointSeen = false
                            // emit returns false throughout, so the stream keeps being read until
                            // it ends or the scope is cancelled; only the first endpoint event
                            // sets the URL, later events are handed to receive.
                            events(response.bodyAsChannel()) { event, data ->
                                if (event == "endpoint" && !endpointSeen) {
                                    endpointSeen = true
                                    // The posting endpoint must stay on the origin of the configured URL.
                                    val base = URI(c.url); val end = base.resolve(data)
                                    if (end.scheme != base.scheme || end.host != base.host || end.port != base.port || end.userInfo != null || end.fragment != null) throw McpException("protocol")
                                    endpoint.complete(end.toString()); false
                                } else { receive(data); false }
                            }
                        }
                    } catch (e: McpException) { failure = e } catch (e: CancellationException) { throw e } catch (e: Exception) {}
                }
                // If the stream fails before an endpoint arrives this never completes, so
                // session's timeout fires and reports the recorded failure.
                endpoint.await()
            }
        }

        /**
         * Posts one JSON-RPC message and, unless the server answers 202, feeds the reply through
         * receive.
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
                http.preparePost(if (c.transport == "sse") endpoint.await() else c.url) {
                    auth.forEach { (k, v) -> header(k, v) }; contentType(ContentType.Application.Json)
                    header(HttpHeaders.Accept, "application/json, text/event-stream")
                    sessionId?.let { header("Mcp-Session-Id", it) }; version?.let { header("MCP-Protocol-Version", it) }; setBody(text)
                }.execute { response ->
                    checkStatus(response)
                    // Accepted without a body: the reply, if any, arrives elsewhere.
                    if (response.status.value == 202) return@execute
                    // A changed session id is rejected only when it has characters outside
                    // printable ASCII 33 to 126; the first id is not checked here.
                    sessionId?.let { value -> if (response.headers["Mcp-Session-Id"]?.let { it != value && it.any { ch -> ch.code !in 33..126 } } == true) throw McpException("protocol") }
                    // Keeps the previous id when the response carries none.
                    sessionId = response.headers["Mcp-Session-Id"] ?: sessionId
                    when (response.contentType()?.withoutParameters()) {
                        // A JSON reply is read under the byte cap before parsing.
                        ContentType.Application.Json -> receive(bounded(response.bodyAsChannel()))
                        // An event-stream reply is read only up to its first dispatched message; a
                        // stream with no message is "protocol".
                        ContentType.Text.EventStream -> {
                            var handled = false
                            events(response.bodyAsChannel()) { _, data -> handled = true; receive(data); true }
                            if (!handled) throw McpException("protocol")
                        }
                        else -> throw McpException("protocol")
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
            if (c.transport == "http" && sessionId != null) try { http.prepareDelete(c.url) { auth.forEach { (k, v) -> header(k, v) }; header("Mcp-Session-Id", sessionId!!); version?.let { header("MCP-Protocol-Version", it) } }.execute { } } catch (e: CancellationException) { throw e } catch (e: Exception) {}
            // Notifies the SDK that the transport is closed.
            invokeOnCloseCallback()
        }
    }
}
