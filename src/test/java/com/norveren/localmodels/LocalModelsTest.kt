/*
 * Tests LocalModels, the path that answers on the phone, and the prompt checks in
 * LocalModelPolicy. Nano's availability is driven by the system property standin.aicore. The Gemma
 * test downloads a model from StandIn, removes it, imports a picked file, answers with it and
 * removes it again. It follows each step through the ready flow of provider names. The policy test
 * pins the prompt byte limit and its error messages.
 */
package com.norveren.localmodels

import android.net.Uri
import com.norveren.gadgetwatch.Config
import com.norveren.gadgetwatch.Providers
import com.norveren.gadgetwatch.Secrets
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class LocalModelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val question = listOf("system" to "Be brief.", "user" to "Will it rain in Springfield?")

    @After
    fun reset() {
        // So a value set in one test does not carry into the next.
        System.clearProperty("standin.aicore")
    }

    /**
     * Suspends until ready emits a set that passes test, failing with a timeout after 10 s.
     */
    private fun LocalModels.awaitReady(test: (Set<String>) -> Boolean) = runBlocking { withTimeout(10_000) { ready.first(test) } }

    @Test
    fun nanoBecomesReadyWhenSelectedAndAnswers() {
        System.setProperty("standin.aicore", "available")
        val models = LocalModels.get(app)
        models.select("openai")
        // Selecting local-nano, after another provider, is what makes it appear in ready.
        models.select("local-nano")
        models.awaitReady { "local-nano" in it }
        // A secrets store with no keys; the on-phone provider needs none.
        val secrets = object : Secrets {
            override suspend fun get(provider: String): String? = null
            override suspend fun put(provider: String, key: String) = Unit
        }
        // Providers gets the models' answer as its local path, so a Config naming local-nano is
        // answered on the phone instead of over HTTP.
        val providers = Providers(HttpClient(OkHttp), secrets, localAnswer = models::answer)
        val reply = runBlocking { providers.answer(Config(provider = "local-nano", model = "android-system"), question) }
        assertTrue(reply.text, reply.text.startsWith("On-phone answer to \"Will it rain in Springfield?\""))
    }

    @Test
    fun gemmaFileIsDownloadedImportedAnsweredAndRemoved() {
        StandIn.start()
        val models = LocalModels.get(app)
        runBlocking { models.downloadGemma().join() }
        models.awaitReady { "local-gemma" in it }
        runBlocking { models.remove().join() }
        models.awaitReady { "local-gemma" !in it }
        val file = File(app.cacheDir, "picked.litertlm").apply { writeText("a small portable model") }
        runBlocking { models.importModel(Uri.fromFile(file)).join() }
        models.awaitReady { "local-gemma" in it }
        // The imported model is copied in full.
        assertEquals(file.length(), models.modelFile.length())
        val answer = runBlocking { models.answer("local-gemma", question) }
        // "a small portable model" is 22 bytes, so the answer reports the size of the imported
        // file.
        assertTrue(answer, answer.contains("Will it rain in Springfield?") && answer.contains("22 bytes"))
        runBlocking { models.remove().join() }
        models.awaitReady { "local-gemma" !in it }
        try {
            // With no model present, asking for local-file fails with a message pointing to
            // Settings.
            runBlocking { models.answer("local-file", question) }
            fail("answered without a model")
        } catch (failure: LocalModelFailure) {
            assertEquals("Download or import a Gemma model in Settings › Answers.", failure.message)
        }
    }

    @Test
    fun validateCountsPromptBytesAndRefusesLongConversations() {
        // validate returns the UTF-8 size of the "role: text" lines: "user: é\n" is 6 + 2 + 1 = 9
        // bytes, since é takes two.
        assertEquals("user: é\n".encodeToByteArray().size, LocalModelPolicy.validate(listOf("user" to "é")))
        for ((messages, message) in listOf(
            listOf("user" to "x".repeat(5994)) to "This conversation is too long for the on-phone model. Start a new conversation.",
            listOf("system" to "No question.") to "Ask a question to use the on-phone model.",
        )) {
            try {
                LocalModelPolicy.validate(messages)
                fail("accepted $messages")
            } catch (failure: LocalModelFailure) {
                assertEquals(message, failure.message)
            }
        }
        // "user: " plus 5993 characters plus the newline is 6000 bytes and is accepted; 5994 makes
        // 6001 and is refused. A list holding only a system message is refused as having no
        // question.
        assertEquals(6000, LocalModelPolicy.validate(listOf("user" to "x".repeat(5993))))
    }
}
