/*
 * Checks McpGateway and McpOAuth against the StandIn server, whose base URL every McpConnection
 * from server() points at. The gateway tests run discover, call, readResource and getPrompt over
 * both the "http" transport at /mcp and the "sse" transport at /sse, and read each failure by the
 * code carried on McpException. The OAuth tests go through register, authorizationRequest, the
 * browser redirect, complete, bearer and revoke in that order. Each of these steps runs through
 * await, and the ProtectedOAuthStore holds the pending and auth state for connection id "o" from
 * one step to the next.
 */
package com.norveren.gadgetwatch

import android.net.Uri
import android.os.Looper
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class McpTest {
    private val http = HttpClient(OkHttp)
    /**
     * The second argument supplies the bearer for each request; returning null means this gateway
     * has none, unlike the "guess" and signed-in gateways in the OAuth test.
     */
    private val gateway = McpGateway(http, { null })
    private val base = StandIn.start().base
    /**
     * Only "add" is enabled, so the policy case can clear the list and have the same call refused.
     */
    private fun server(path: String = "/mcp", transport: String = "http") = McpConnection("c", "Stand-in", base + path, transport, enabledTools = listOf("add"))
    private fun add(a: Any, b: Number) = buildJsonObject { if (a is Number) put("a", a) else put("a", a.toString()); put("b", b) }
    /**
     * Runs the suspend block to completion, requires an McpException and returns its code, such as
     * "tool", "policy" or "authorization".
     */
    private fun failure(block: suspend () -> Unit) = assertThrows(McpException::class.java) { runBlocking { block() } }.code

    /**
     * The store, the OAuth helper and the AppAuth service built from it all share the application
     * context; complete and bearer both take this service.
     */
    private val store = ProtectedOAuthStore(RuntimeEnvironment.getApplication())
    private val oauth = McpOAuth(http, store)
    private val service = oauth.authorizationService(RuntimeEnvironment.getApplication())

    /** What discovery finds at the stand-in. The code's required challenge method is an empty string, which no
     *  server lists, so discovery itself refuses every server (named in the README) and the steps after it start here. */
    private val metadata = McpOAuthMetadata(base + "/mcp-oauth", "$base/oauth", "$base/oauth/authorize", "$base/oauth/token",
        "$base/oauth/register", "$base/oauth/revoke", listOf("mcp"))

    /** Runs an OAuth step off the main thread while the test idles the main looper, where AppAuth answers. */
    private fun <T> await(block: suspend () -> T): T {
        // A fresh scope on Dispatchers.IO keeps the block off the main thread, which the loop
        // below must keep idling.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Idles the main looper every 10 ms until the job finishes; without this the AppAuth
        // callbacks would never run and the loop would not end.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // await rethrows whatever the block threw, which is how assertThrows at the wrong-state
        // test sees the McpOAuthException.
        return runBlocking { job.await() }
    }

    /** The browser's part: opens the authorization URL and returns where the service redirects. */
    private fun browse(request: AuthorizationRequest): Uri = (URL(request.toUri().toString()).openConnection() as HttpURLConnection)
        .apply { instanceFollowRedirects = false }.let { Uri.parse(it.getHeaderField("Location")) }

    /**
     * Both transports must give the same catalog: the one tool, a fixed resource and a template
     * resource, and a single prompt whose topic is required and tone optional.
     */
    @Test fun discoverListsToolsResourcesAndPromptsOverBothTransports() = runBlocking {
        for (connection in listOf(server(), server("/sse", "sse"))) {
            val catalog = gateway.discover(connection)
            assertEquals(listOf("add"), catalog.tools.map { it.name })
            assertEquals(listOf("stand-in://about" to false, "greeting://{name}" to true), catalog.resources.map { it.uri to it.isTemplate })
            assertEquals(listOf("topic" to true, "tone" to false), catalog.prompts.single().arguments.map { it.name to it.required })
        }
    }

    @Test fun toolCallsReturnComputedTextAndRaiseToolErrors() = runBlocking {
        // The answer is the text line followed by the structured result as JSON.
        assertEquals("2 + 3.5 = 5.5\n{\"sum\":5.5}", gateway.call(server(), "add", add(2, 3.5)))
        // Whole-number inputs still come back as a decimal in the JSON part: 4 + 1 gives
        // {"sum":5.0}.
        assertEquals("4 + 1 = 5\n{\"sum\":5.0}", gateway.call(server("/sse", "sse"), "add", add(4, 1)))
        assertEquals("tool", failure { gateway.call(server(), "add", add("x", 1)) })
        // With enabledTools empty the gateway refuses "add" by the connection's own list, giving
        // "policy" rather than "tool".
        assertEquals("policy", failure { gateway.call(server().copy(enabledTools = emptyList()), "add", add(1, 1)) })
    }

    @Test fun resourcesAndPromptsRenderText() = runBlocking {
        assertEquals("Hello, Ada!", gateway.readResource(server(), "greeting://Ada"))
        assertEquals("Stand-in MCP server with tools [add] and prompts [summarize].", gateway.readResource(server("/sse", "sse"), "stand-in://about"))
        assertEquals("user: Summarize cats in one short sentence.", gateway.getPrompt(server(), "summarize", mapOf("topic" to "cats", "tone" to "short")))
    }

    @Test fun plainHttpIsRefusedOffLoopback() {
        val local = McpNetworkPolicy(allowLocalhostHttp = true)
        assertEquals("127.0.0.1", local.validate("http://127.0.0.1:8080/mcp").host)
        assertEquals("policy", failure { local.validate("http://example.com/mcp") })
        assertEquals("policy", failure { McpGateway(http, { null }, local).discover(server().copy(url = "http://example.com/mcp")) })
    }

    @Test fun signInGivesBearerForTheServerAndRevokeErasesIt() {
        val connection = server("/mcp-oauth").copy(auth = "oauth")
        // Without a valid token the /mcp-oauth endpoint refuses discovery with the "authorization"
        // code.
        assertEquals("authorization", failure { McpGateway(http, { "guess" }).discover(connection) })
        val client = await { oauth.register(metadata, McpOAuth.REDIRECT_URI) }
        val request = await { oauth.authorizationRequest("o", metadata, client) }
        await { oauth.complete("o", AuthorizationResponse.Builder(request).fromUri(browse(request)).build().toIntent(), service) }
        // A completed sign-in leaves no pending request behind for "o".
        assertNull(await { store.readPending("o") })
        val first = await { oauth.bearer("o", service) }
        // An expired token is renewed through the refresh grant.
        val expired = await { store.readAuthState("o") }!!.replace(Regex("\"expires_at\":\\d+"), "\"expires_at\":0")
        await { store.writeAuthState("o", expired) }
        val token = await { oauth.bearer("o", service) }
        // The renewed token must differ from the first one, which shows the refresh grant ran.
        assertNotEquals(first, token)
        val signedIn = McpGateway(http, { token })
        assertEquals(listOf("add"), runBlocking { signedIn.discover(connection) }.tools.map { it.name })
        await { oauth.revoke("o", metadata) }
        assertNull(await { store.readAuthState("o") })
        assertEquals("authorization", failure { signedIn.discover(connection) })
    }

    @Test fun redirectWithWrongStateIsRefused() {
        val client = await { oauth.register(metadata, McpOAuth.REDIRECT_URI) }
        val request = await { oauth.authorizationRequest("o", metadata, client) }
        // Only the state parameter is swapped for a fresh random one; the rest of the redirect is
        // genuine.
        val redirect = browse(request).toString().replace("state=" + request.state, "state=" + McpOAuth.randomState())
        val intent = AuthorizationResponse.Builder(request).fromUri(Uri.parse(redirect)).build().toIntent()
        assertThrows(McpOAuthException::class.java) { await { oauth.complete("o", intent, service) } }
        // A refused redirect keeps the pending request and writes no auth state.
        assertNotNull(await { store.readPending("o") })
        assertNull(await { store.readAuthState("o") })
    }
}
