/*
 * Talks to an agent host over JSON HTTP. validate normalizes the host address, then request sends
 * a call with a 25-second limit, turns non-2xx statuses into user-facing ProviderFailure messages,
 * and parses a JSON object from at most 512 KiB of body. task, tasks and profiles decode those
 * objects into HostTask and HostProfile values. Apart from the path check and coroutine
 * cancellation, failures surface as ProviderFailure. The configured client is released by close.
 */
package com.norveren.gadgetwatch

import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal class HostClient(http: HttpClient, private val allowTestHttp: Boolean = false) : AutoCloseable {
    /**
     * Redirects are not followed and non-2xx responses do not throw, so request inspects the
     * status itself and reports any 3xx as a message.
     */
    private val client = http.config { followRedirects = false; expectSuccess = false }
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    fun validate(url: String) = (runCatching { URI(url) }.getOrNull()
        ?: throw ProviderFailure("Enter the host’s HTTPS address."))
        .run {
            if (host.isNullOrBlank() || rawUserInfo != null || rawQuery != null || rawFragment != null ||
                (scheme != "https" && (!allowTestHttp || scheme != "http" || host !in setOf("127.0.0.1", "localhost"))))
                throw ProviderFailure("Use an HTTPS host address without credentials or a query string.")
            url.trimEnd('/')
        }

    suspend fun request(host: AgentHost, token: String?, path: String, body: JsonObject? = null, verb: HttpMethod? = null): JsonObject = try {
        withTimeout(25_000) {
            // The path must start with /v1/ and use only the listed characters; this check sits
            // outside the inner try, so its IllegalArgumentException is not rewritten.
            require(Regex("/v1/[A-Za-z0-9_/?=&.%-]+").matches(path))
            // The handlers below rethrow cancellation and ProviderFailure before the generic
            // catch, so a timeout or a specific status message is not masked as a connection
            // failure.
            try {
                // The block form streams the body, so the loop below stops reading at the cap.
                client.prepareRequest {
                    // GET without a body and POST with one, unless verb overrides.
                    url("${validate(host.url)}$path"); method = verb ?: if (body == null) HttpMethod.Get else HttpMethod.Post
                    accept(ContentType.Application.Json); if (!token.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $token")
                    if (body != null) { contentType(ContentType.Application.Json); setBody(body.toString()) }
                }.execute { response ->
                    val status = response.status.value
                    if (status !in 200..299) {
                        response.bodyAsChannel().cancel(); throw ProviderFailure(
                            when (status) { 401, 403 -> "Host authorization expired or was revoked. Pair again."; 409 -> "This task changed. Refresh before trying again."
                                in 300..399 -> "Host redirects are disabled. Save its final HTTPS address."; else -> "Host request failed ($status). Check the host and refresh." })
                    }
                    val channel = response.bodyAsChannel(); val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                    while (true) {
                        val read = channel.readAvailable(buffer, 0, buffer.size); if (read < 0) break
                        // Checked before writing: with 524,000 bytes buffered, a full 8,192-byte read
                        // would exceed 524,288 and abort.
                        if (output.size() + read > 524_288) { channel.cancel(); throw ProviderFailure("Host response exceeded 512 KiB.") }
                        output.write(buffer, 0, read)
                    }
                    json.parseToJsonElement(output.toString(Charsets.UTF_8.name())).jsonObject
                }
            } catch (error: CancellationException) { throw error } catch (error: ProviderFailure) { throw error }
            catch (_: Exception) { throw ProviderFailure("Could not reach the host. Its tasks may still be running. Refresh to reconnect.") }
        }
    } catch (error: TimeoutCancellationException) {
        throw ProviderFailure("Host request timed out. The action may have completed; refresh Tasks before retrying.")
    }

    fun task(obj: JsonObject, hostId: String) = json.decodeFromJsonElement<HostTask>(obj).copy(hostId = hostId).let {
        // Ids must be non-blank, at most 128 UTF-8 bytes and free of control characters.
        if (it.id.isBlank() || it.id.toByteArray().size > 128 || it.id.any { c -> c.code < 0x20 })
            throw ProviderFailure("Host returned an invalid task identifier.")
        // Unrecognized states become "unknown".
        it.copy(state = it.state.takeIf { state -> state in setOf("queued", "working", "needs_input", "ready", "error", "cancelled", "interrupted", "unknown") } ?: "unknown")
    }

    /**
     * A missing "tasks" key yields an empty list, and one invalid task fails the whole call; only
     * the 100 most recently updated are kept.
     */
    fun tasks(obj: JsonObject, hostId: String) = obj["tasks"]?.jsonArray.orEmpty().map { task(it.jsonObject, hostId) }
        .sortedByDescending { it.updatedAt }.take(100)

    /**
     * Only the first 50 profiles are decoded.
     */
    fun profiles(obj: JsonObject) = obj["profiles"]?.jsonArray.orEmpty().take(50)
        .map { json.decodeFromJsonElement<HostProfile>(it) }

    override fun close() = client.close()
}
