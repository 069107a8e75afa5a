/*
 * Runs OAuth discovery and token handling for MCP connections. discover reads the
 * protected-resource metadata, then the authorization-server metadata, and parseMetadata checks
 * and packages both. The other per-connection calls hand off to helpers, under a mutex keyed by
 * connection id. Each public suspend method runs through safe, so any failure other than plain
 * cancellation, timeouts included, comes out as McpOAuthException. fetch and the AppAuth
 * connection builder pass every URL to policy.validate before connecting, and neither follows
 * redirects.
 */
package com.norveren.gadgetwatch

import android.content.Context
import android.content.Intent
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class McpOAuth(
    http: HttpClient,
    internal val store: McpOAuthStore,
    internal val policy: McpNetworkPolicy = McpNetworkPolicy(),
    internal val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Redirects stay unfollowed so a response cannot send the request to a URL that
     * policy.validate never checked. With expectSuccess off, error statuses arrive as ordinary
     * responses instead of exceptions.
     */
    internal val http = http.config {
        followRedirects = false
        expectSuccess = false
    }
    /**
     * Holds one Mutex per connection id, created on first use and kept for the object's lifetime.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    fun close() = http.close()

    suspend fun discover(connection: McpConnection, protectedResourceMetadataUrl: String? = null): McpOAuthMetadata = safe {
        val resource = policy.validate(connection.url)
        val path = resource.rawPath.orEmpty().trimEnd(*charArrayOf())
        // An explicit metadata URL wins. Otherwise the resource path is appended after the
        // well-known segment on the same scheme and authority, so path /api gives
        // /.well-known/oauth-protected-resource/api.
        val prm = protectedResourceMetadataUrl ?: "${resource.scheme}://${resource.rawAuthority}/.well-known/oauth-protected-resource$path"
        val protected = fetch(prm)
        // The advertised resource must equal the connection URL exactly as a string.
        if (protected["resource"]?.jsonPrimitive?.content != connection.url) throw McpOAuthException()
        val issuers = protected["authorization_servers"] as? JsonArray ?: throw McpOAuthException()
        if (issuers.isEmpty()) throw McpOAuthException()
        // Only the first listed authorization server is used.
        val issuerString = issuers.first().jsonPrimitive.content
        val issuer = policy.validate(issuerString)
        if (issuer.rawQuery != null) throw McpOAuthException()
        val issuerPath = issuer.rawPath.orEmpty().trimEnd(*charArrayOf())
        // For an issuer with no path, the second and third candidates are the same string, and
        // distinct leaves two to try.
        val candidates = listOf(
            "${issuer.scheme}://${issuer.rawAuthority}/.well-known/oauth-authorization-server$issuerPath",
            "${issuer.scheme}://${issuer.rawAuthority}/.well-known/openid-configuration$issuerPath",
            issuerString.trimEnd(*charArrayOf()) + "/.well-known/openid-configuration",
        ).distinct()
        // Try each metadata location in turn; the first one that loads is used.
        val authorization = candidates.firstNotNullOfOrNull { candidate ->
            try { fetch(candidate) } catch (error: CancellationException) { throw error } catch (_: Exception) { null }
        } ?: throw McpOAuthException()
        // Each candidate's failure is swallowed so the next one is tried, but cancellation is
        // rethrown so the coroutine still stops.
        parseMetadata(connection.url, issuerString, protected, authorization, policy)
    }

    suspend fun register(metadata: McpOAuthMetadata, redirectUri: String): String = safe {
        registerClient(redirectUri, metadata)
    }

    /**
     * Defaults to the fixed app redirect URI and the scopes the resource advertised.
     */
    suspend fun authorizationRequest(connectionId: String, metadata: McpOAuthMetadata, clientId: String, redirectUri: String = REDIRECT_URI, scopes: List<String> = metadata.scopes): AuthorizationRequest =
        locked(connectionId) {
            safe { authorizationRequest(redirectUri, metadata, clientId, scopes, connectionId) }
        }

    suspend fun complete(connectionId: String, intent: Intent, service: AuthorizationService): Unit = locked(connectionId) {
        safe { completeConnection(connectionId, intent, service) }
    }

    suspend fun bearer(connectionId: String, service: AuthorizationService): String? = locked(connectionId) {
        safe { bearerAction(connectionId, service) }
    }

    suspend fun disconnect(connectionId: String): Unit = locked(connectionId) { safe { disconnectConnection(connectionId) } }

    suspend fun revoke(connectionId: String, metadata: McpOAuthMetadata): Unit = locked(connectionId) {
        safe { revokeToken(metadata, connectionId) }
    }

    /**
     * Builds an AppAuth service whose HTTP connections get the same URL check, no redirects and
     * the policy timeout for both connecting and reading.
     */
    fun authorizationService(context: Context): AuthorizationService = AuthorizationService(
        context,
        AppAuthConfiguration.Builder().setConnectionBuilder { uri ->
            policy.validate(uri.toString())
            (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = policy.timeoutMillis.toInt()
                readTimeout = policy.timeoutMillis.toInt()
            }.let(::BoundedOAuthConnection)
        }.build(),
    )

    /**
     * Bridges AppAuth's callback to a suspend call. If neither a response nor an error arrives,
     * the call fails with McpOAuthException.
     */
    internal suspend fun exchange(service: AuthorizationService, request: TokenRequest): TokenResponse =
        suspendCancellableCoroutine { continuation ->
            service.performTokenRequest(request) { response, error ->
                when {
                    // A response is used even when an error is also supplied.
                    response != null -> continuation.resume(response)
                    error != null -> continuation.resumeWithException(error)
                    else -> continuation.resumeWithException(McpOAuthException())
                }
            }
        }

    /**
     * Sends a GET when body is null and a POST with the JSON body otherwise. withTimeout bounds
     * both sending and reading the response.
     */
    internal suspend fun fetch(url: String, body: JsonObject? = null): JsonObject {
        policy.validate(url)
        return withTimeout(policy.timeoutMillis) {
            http.prepareRequest(url) {
                method = if (body == null) HttpMethod.Get else HttpMethod.Post
                header("Accept", "application/json")
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
            }.execute { response ->
                fetchJsonObject(response)
            }
        }
    }

    /**
     * Mutex is not reentrant, so an action running under an id's lock must not call another locked
     * method with the same id, or it waits forever.
     */
    private suspend fun <T> locked(id: String, action: suspend () -> T): T = locks.getOrPut(id) { Mutex() }.withLock { action() }
    /**
     * TimeoutCancellationException is a subclass of CancellationException, so it has to be caught
     * first to become McpOAuthException instead of being rethrown.
     */
    private suspend fun <T> safe(action: suspend () -> T): T = try { action() } catch (_: TimeoutCancellationException) { throw McpOAuthException() } catch (error: CancellationException) { throw error } catch (_: Exception) { throw McpOAuthException() }

    companion object {
        const val REDIRECT_URI = "com.example.gadgetwatch.oauth:/callback"

        fun validatePending(
            pending: PendingMcpOAuth,
            state: String?,
            requestJson: String,
            redirectUri: String,
            now: Long,
        ) {
            // The returned state is checked first, then the stored request JSON and redirect URI
            // must match exactly.
            validateState(pending.state, state, pending.createdMillis, now)
            if (pending.requestJson != requestJson || pending.redirectUri != redirectUri) throw McpOAuthException()
        }

        fun validateState(expected: String, actual: String?, created: Long, now: Long) {
            // Rejects a short expected state, a missing one, a clock that moved backwards, or an
            // age over 300000 ms. For example, created 1000 and now 301001 gives 300001, which
            // fails. The bytes are compared with MessageDigest.isEqual.
            if (expected.length < 32 || actual == null || now < created || now - created > 5 * 60_000 ||
                !MessageDigest.isEqual(expected.toByteArray(), actual.toByteArray())
            ) throw McpOAuthException()
        }

        fun validateRedirect(value: String) {
            val uri = try { URI(value) } catch (_: Exception) { throw McpOAuthException() }
            // The URI must parse, have a non-blank scheme other than http, file or javascript, and
            // carry no query, fragment or user info.
            if (uri.scheme.isNullOrBlank() || uri.scheme in setOf("http", "file", "javascript") || uri.rawQuery != null || uri.rawFragment != null || uri.rawUserInfo != null) throw McpOAuthException()
        }

        /**
         * 32 random bytes encode to 43 URL-safe characters without padding, which passes
         * validateState's minimum length of 32.
         */
        internal fun randomState(): String {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        fun parseMetadata(
            resource: String,
            issuer: String,
            protected: JsonObject,
            authorization: JsonObject,
            policy: McpNetworkPolicy = McpNetworkPolicy(),
        ): McpOAuthMetadata {
            // Turns any policy rejection into McpOAuthException.
            fun checked(url: String) { try { policy.validate(url) } catch (_: Exception) { throw McpOAuthException() } }
            checked(resource); checked(issuer)
            if (protected["resource"]?.jsonPrimitive?.content != resource) throw McpOAuthException()
            val authIssuer = authorization["issuer"]?.jsonPrimitive?.content ?: throw McpOAuthException()
            // The issuer in the server metadata must equal the issuer string the resource listed.
            if (authIssuer != issuer) throw McpOAuthException()
            // A missing key, or a value that is not an array, yields an empty list.
            fun strings(json: JsonObject, key: String) = ((json[key] as? JsonArray) ?: emptyList<JsonElement>()).map { it.jsonPrimitive.content }
            // Requires the code response type. If token auth methods are listed at all, they must
            // include none.
            if ("" !in strings(authorization, "code_challenge_methods_supported") || "code" !in strings(authorization, "response_types_supported") ||
                authorization["token_endpoint_auth_methods_supported"] != null && "none" !in strings(authorization, "token_endpoint_auth_methods_supported")
            ) throw McpOAuthException()
            // Any endpoint present must pass the policy check. A missing required endpoint throws,
            // and a missing optional one becomes null.
            fun endpoint(key: String, required: Boolean = false) = authorization[key]?.jsonPrimitive?.content?.also { checked(it) }
                ?: if (required) throw McpOAuthException() else null
            // Scopes come from the protected-resource metadata and are empty when it lists none.
            return McpOAuthMetadata(
                resource,
                issuer,
                endpoint("authorization_endpoint", true)!!,
                endpoint("token_endpoint", true)!!,
                endpoint("registration_endpoint"),
                endpoint("revocation_endpoint"),
                strings(protected, "scopes_supported"),
            )
        }
    }
}
