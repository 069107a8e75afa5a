// Stand-in: the OAuth sign-in service of an MCP server (metadata, dynamic registration, authorize that approves
// at once, token and refresh with PKCE, revocation); its access tokens open McpStandIn's /mcp-oauth.
package standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

private class Grant(val clientId: String, val redirectUri: String, val challenge: String, val resource: String, val scope: String)
private class Token(val clientId: String, val resource: String, val scope: String, val expires: Long)

private val clients = ConcurrentHashMap<String, List<String>>()
private val codes = ConcurrentHashMap<String, Grant>()
private val access = ConcurrentHashMap<String, Token>()
private val refresh = ConcurrentHashMap<String, Token>()

private fun random() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(SecureRandom()::nextBytes))
private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
private fun oauthError(code: String, status: Int = 400) = Answer.json(status, buildJsonObject { put("error", code) })
private fun form(call: Call) = call.text.split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

/** Whether token is a live access token issued for resource (the MCP URL). */
internal fun oauthTokenValid(token: String?, resource: String): Boolean =
    token != null && access[token]?.let { it.resource == resource && it.expires > System.currentTimeMillis() } == true

private fun issue(clientId: String, resource: String, scope: String): Answer {
    val token = random(); val renew = random()
    access[token] = Token(clientId, resource, scope, System.currentTimeMillis() + 3_600_000)
    refresh[renew] = Token(clientId, resource, scope, Long.MAX_VALUE)
    return Answer.json(200, buildJsonObject {
        put("access_token", token); put("token_type", "Bearer"); put("expires_in", 3600); put("refresh_token", renew); put("scope", scope)
    })
}

internal fun StandIn.oauthRoutes() {
    // RFC 9728: the protected resource is the MCP URL whose path follows the well-known prefix.
    route("*", "/.well-known/oauth-protected-resource") { call ->
        Answer.json(200, buildJsonObject {
            put("resource", base + call.path.removePrefix("/.well-known/oauth-protected-resource"))
            putJsonArray("authorization_servers") { add("$base/oauth") }
            putJsonArray("scopes_supported") { add("mcp") }
        })
    }
    route("*", "/.well-known/oauth-authorization-server") { call ->
        if (call.path != "/.well-known/oauth-authorization-server/oauth") return@route oauthError("not_found", 404)
        Answer.json(200, buildJsonObject {
            put("issuer", "$base/oauth")
            listOf("authorization" to "authorize", "token" to "token", "registration" to "register", "revocation" to "revoke")
                .forEach { (name, path) -> put("${name}_endpoint", "$base/oauth/$path") }
            putJsonArray("response_types_supported") { add("code") }
            putJsonArray("grant_types_supported") { add("authorization_code"); add("refresh_token") }
            putJsonArray("code_challenge_methods_supported") { add("S256") }
            putJsonArray("token_endpoint_auth_methods_supported") { add("none") }
        })
    }
    // RFC 7591, public clients only.
    route("*", "/oauth/register") { call ->
        val body = call.json()
        val redirects = (body["redirect_uris"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        if (call.method != "POST" || redirects.isEmpty()) return@route oauthError("invalid_redirect_uri")
        if ((body["token_endpoint_auth_method"]?.jsonPrimitive?.content ?: "none") != "none") return@route oauthError("invalid_client_metadata")
        val id = random(); clients[id] = redirects
        Answer.json(201, JsonObject(body + mapOf("client_id" to JsonPrimitive(id),
            "client_id_issued_at" to JsonPrimitive(System.currentTimeMillis() / 1000), "token_endpoint_auth_method" to JsonPrimitive("none"))))
    }
    // The user approves at once: the answer redirects back to the app with a code for this request.
    route("*", "/oauth/authorize") { call ->
        val q = call.query; val redirect = q["redirect_uri"].orEmpty()
        if (clients[q["client_id"]]?.contains(redirect) != true) return@route oauthError("invalid_request")
        val state = q["state"]?.let { "&state=" + encode(it) }.orEmpty()
        val challenge = q["code_challenge"]
        val reply = if (q["response_type"] != "code" || challenge == null || q["code_challenge_method"] != "S256") "error=invalid_request"
        else random().also { codes[it] = Grant(q.getValue("client_id"), redirect, challenge, q["resource"].orEmpty(), q["scope"].orEmpty()) }.let { "code=" + encode(it) }
        Answer(302, ByteArray(0), "text/plain", mapOf("Location" to "$redirect?$reply$state"))
    }
    route("*", "/oauth/token") { call ->
        val f = form(call); val client = f["client_id"].orEmpty()
        when (f["grant_type"]) {
            "authorization_code" -> {
                // A code here stays redeemable for as long as it goes unused, unlike a real
                // authorization server, which lets an unredeemed code lapse after a few minutes.
                val grant = codes.remove(f["code"].orEmpty()) ?: return@route oauthError("invalid_grant")
                val verifier = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(f["code_verifier"].orEmpty().toByteArray()))
                if (grant.clientId != client || grant.redirectUri != f["redirect_uri"] || grant.challenge != verifier ||
                    (f["resource"] ?: grant.resource) != grant.resource) return@route oauthError("invalid_grant")
                issue(client, grant.resource, grant.scope)
            }
            "refresh_token" -> {
                val old = refresh[f["refresh_token"].orEmpty()]
                if (old == null || old.clientId != client || (f["resource"] ?: old.resource) != old.resource) return@route oauthError("invalid_grant")
                refresh.remove(f["refresh_token"])
                issue(client, old.resource, old.scope)
            }
            else -> oauthError("unsupported_grant_type")
        }
    }
    // RFC 7009: 200 whether or not the token was known; a refresh token takes its client's access tokens along.
    route("*", "/oauth/revoke") { call ->
        val f = form(call); val token = f["token"].orEmpty()
        val revoked = (refresh[token] ?: access[token])?.takeIf { it.clientId == f["client_id"] }
        if (revoked != null) {
            refresh.remove(token); access.remove(token)
            access.entries.removeIf { it.value.clientId == revoked.clientId && it.value.resource == revoked.resource }
        }
        Answer(200, ByteArray(0))
    }
}
