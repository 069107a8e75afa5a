package com.norveren.gadgetwatch

import android.os.Looper
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import standin.searchResults

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private val saved = object : Secrets {
        override suspend fun get(provider: String) = StandIn.keys[provider]
        override suspend fun put(provider: String, key: String) {}
    }

    @Before fun start() { StandIn.start() }

    /**
     * Builds messages through Conversation.messages with no history, then closes the Providers in
     * finally so every call releases its HttpClient.
     */
    private fun ask(config: Config, question: String, secrets: Secrets = saved, tools: AgentTools? = null) = runBlocking {
        val providers = Providers(HttpClient(OkHttp), secrets)
        try { providers.answer(config, Conversation.messages(emptyList(), "t", config, question), agentTools = tools) } finally { providers.close() }
    }

    /**
     * webSearch without a searchService, so each provider runs its own search.
     */
    private val search = ToolConfig(enabled = true, webSearch = true)

    @Test fun providersAnswerTheQuestionAndCiteTheirSearch() {
        for (config in listOf(Config("openai", "gpt-5.6-terra"), Config("anthropic", "claude-sonnet-5-5"), Config("openrouter", "openai/gpt-oss-120b"))) {
            val question = "How tall is the ${config.provider} tower?"
            val plain = ask(config, question)
            assertTrue(plain.text, plain.text.contains(question) && plain.text.contains(config.model))
            val searched = ask(config.copy(tools = search), question)
            assertTrue(searched.text.contains(question))
            // The cited URLs must match searchResults for the question, in the same order.
            assertEquals(searchResults(question).map { it.second }, searched.sources.map { it.url })
            assertTrue(searched.toolsUsed.contains("Web search"))
        }
    }

    @Test fun searchServiceEvidenceIsCited() {
        val question = "When does the harbour ferry run?"
        // Mistral answers while the search goes through OpenAI, and the single tool label names
        // that service.
        val reply = ask(Config("mistral", "mistral-small-2603", tools = search.copy(searchService = "openai")), question)
        assertTrue(reply.text.contains(question))
        assertEquals(searchResults(question).map { it.second }, reply.sources.map { it.url })
        assertEquals(listOf("Web search · OpenAI"), reply.toolsUsed)
    }

    @Test fun customToolRoundTrip() {
        val schema = Json.parseToJsonElement("""{"type":"object","properties":{"topic":{"type":"string"}},"required":["topic"]}""").jsonObject
        val tools = object : AgentTools {
            override suspend fun definitions() = listOf(AgentToolDefinition("read_note", "Reads a note", schema))
            override suspend fun execute(call: AgentToolCall) = AgentToolResult(call.id, call.name, "note on ${call.arguments["topic"]!!.jsonPrimitive.content.length} letters")
        }
        val reply = ask(Config("openai", "gpt-5.6-terra"), "Use read_note please", tools = tools)
        assertTrue(reply.text, reply.text.contains("note on 20 letters"))
        assertTrue(reply.toolsUsed.contains("read_note"))
    }

    @Test fun refusedBeforeAnythingIsSent() {
        fun refused(config: Config, secrets: Secrets, messages: List<Pair<String, String>>) =
            assertThrows(ProviderFailure::class.java) { runBlocking { Providers(HttpClient(OkHttp), secrets).answer(config, messages) } }.message
        val mistral = Config("mistral", "mistral-small-2603")
        // A conversation holding only a "tool" message is refused as invalid.
        assertEquals("Conversation is invalid.", refused(mistral, saved, listOf("tool" to "Hi")))
        // The only saved key belongs to openai, so the mistral request has no key of its own.
        assertEquals("Add a key for the selected provider in Settings.", refused(mistral, SavedSecrets(Config("openai"), "k"), listOf("user" to "Hi")))
        val ollamaSearch = mistral.copy(tools = search.copy(searchService = "ollama"))
        // The provider key is present, but the selected ollama search service has none, which
        // gives a separate refusal.
        assertEquals("Add a saved key for the search service selected in Tools.", refused(ollamaSearch, SavedSecrets(ollamaSearch, "k"), listOf("user" to "Hi")))
    }

    @Test fun wrongKeyAndErrorBodies() {
        val config = Config("kimi", "kimi-k2.6")
        val failure = assertThrows(ProviderFailure::class.java) { ask(config, "Hello?", SavedSecrets(config, "wrong")) }
        assertTrue(failure.message!!, failure.message!!.startsWith("Provider authentication failed."))
        // checkStatus maps an HTTP status and error body to a message for the named provider; the
        // two 429 cases split by error code into quota and rate-limit messages.
        fun mapped(status: Int, body: String) = assertThrows(ProviderFailure::class.java) { Providers.checkStatus(status, body, "openai") }.message!!
        assertTrue(mapped(429, """{"error":{"code":"insufficient_quota"}}""").startsWith("Provider credit or quota is exhausted."))
        assertTrue(mapped(400, """{"error":{"code":"context_length_exceeded"}}""").startsWith("The conversation exceeds this model's context limit."))
        assertTrue(mapped(429, """{"error":{"code":"rate_limit_exceeded"}}""").startsWith("Provider limit reached."))
    }

    @Test fun savedSetupCheckRespondsOrFailsWithTheAuthMessage() {
        fun check(key: String): ProviderCheckState {
            val store = object : SavedStore {
                // Starts with a saved openai key set to the value under test; save replaces the
                // held value.
                var value: Saved? = Saved(keys = mapOf("openai" to key))
                override suspend fun load() = value
                override suspend fun save(saved: Saved) { value = saved }
            }
            // A watch link that does nothing and reports every send as delivered, so the check
            // runs without a watch.
            val link = object : WatchTransport {
                override fun start() = Unit
                override fun apps() = emptyList<String>()
                override suspend fun select(host: String?) = Unit
                override suspend fun open(watch: String) = Unit
                override suspend fun send(watch: String, data: Map<UInt, PebbleDictionaryItem>) = true
                override fun close() = Unit
            }
            val station = Station(store, { _, _ -> link }, HttpClient(OkHttp)).also { it.start() }
            // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
            // before giving up.
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                // The check can start only once the station has loaded a configured setup, and it
                // starts once, while the phase is still NOT_CHECKED.
                if (station.state.value.configured && station.state.value.providerCheck.phase == ProviderCheckPhase.NOT_CHECKED) station.checkSavedSetup()
                val check = station.state.value.providerCheck
                if (check.phase == ProviderCheckPhase.RESPONDED || check.phase == ProviderCheckPhase.FAILED) return check
                Thread.sleep(10)
            }
            error("the check did not end")
        }
        assertEquals(ProviderCheckPhase.RESPONDED, check(StandIn.keys.getValue("openai")).phase)
        val failed = check("wrong")
        assertEquals(ProviderCheckPhase.FAILED, failed.phase)
        assertTrue(failed.message, failed.message.startsWith("Provider authentication failed."))
    }
}
