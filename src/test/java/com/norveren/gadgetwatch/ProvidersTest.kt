package com.norveren.gadgetwatch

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
import standin.StandIn
import standin.searchResults

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private val saved = object : Secrets {
        override suspend fun get(provider: String) = StandIn.keys[provider]
        override suspend fun put(provider: String, key: String) {}
    }

    @Before fun start() { StandIn.start() }

    private fun ask(config: Config, question: String, secrets: Secrets = saved, tools: AgentTools? = null) = runBlocking {
        val providers = Providers(HttpClient(OkHttp), secrets)
        try { providers.answer(config, Conversation.messages(emptyList(), "t", config, question), agentTools = tools) } finally { providers.close() }
    }

    private val search = ToolConfig(enabled = true, webSearch = true)

    @Test fun providersAnswerTheQuestionAndCiteTheirSearch() {
        for (config in listOf(Config("openai", "gpt-5.6-terra"), Config("anthropic", "claude-sonnet-5-5"), Config("openrouter", "openai/gpt-oss-120b"))) {
            val question = "How tall is the ${config.provider} tower?"
            val plain = ask(config, question)
            assertTrue(plain.text, plain.text.contains(question) && plain.text.contains(config.model))
            val searched = ask(config.copy(tools = search), question)
            assertTrue(searched.text.contains(question))
            assertEquals(searchResults(question).map { it.second }, searched.sources.map { it.url })
            assertTrue(searched.toolsUsed.contains("Web search"))
        }
    }

    @Test fun searchServiceEvidenceIsCited() {
        val question = "When does the harbour ferry run?"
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
        assertEquals("Conversation is invalid.", refused(mistral, saved, listOf("tool" to "Hi")))
        assertEquals("Add a key for the selected provider in Settings.", refused(mistral, SavedSecrets(Config("openai"), "k"), listOf("user" to "Hi")))
        val ollamaSearch = mistral.copy(tools = search.copy(searchService = "ollama"))
        assertEquals("Add a saved key for the search service selected in Tools.", refused(ollamaSearch, SavedSecrets(ollamaSearch, "k"), listOf("user" to "Hi")))
    }

    @Test fun wrongKeyAndErrorBodies() {
        val config = Config("kimi", "kimi-k2.6")
        val failure = assertThrows(ProviderFailure::class.java) { ask(config, "Hello?", SavedSecrets(config, "wrong")) }
        assertTrue(failure.message!!, failure.message!!.startsWith("Provider authentication failed."))
        fun mapped(status: Int, body: String) = assertThrows(ProviderFailure::class.java) { Providers.checkStatus(status, body, "openai") }.message!!
        assertTrue(mapped(429, """{"error":{"code":"insufficient_quota"}}""").startsWith("Provider credit or quota is exhausted."))
        assertTrue(mapped(400, """{"error":{"code":"context_length_exceeded"}}""").startsWith("The conversation exceeds this model's context limit."))
        assertTrue(mapped(429, """{"error":{"code":"rate_limit_exceeded"}}""").startsWith("Provider limit reached."))
    }
}
