/*
 * Tests OutsideBrief against the StandIn server along three paths. In the first, a place search
 * and SignalOutdoorClient.collect produce readings that feed OutsideBrief.context and watchNote.
 * In the second, Providers.answer with the local-nano provider fetches the same sources, passes
 * the readings to the onOutside callback and into the reply, and hands the built context to the
 * injected local answer. In the third, OutsideBrief.validate is checked for the refusal message it
 * raises for each incomplete selection or provider mismatch.
 */
package com.norveren.gadgetwatch

import com.norveren.localmodels.LocalModels
import com.norveren.publicdata.OutdoorConfig
import com.norveren.publicdata.OutdoorReading
import com.norveren.publicdata.SignalOutdoorClient
import com.norveren.publicdata.SignalPlace
import com.norveren.publicdata.collect
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class OutsideBriefTest {
    /**
     * A fixed place with coordinates, for the tests that skip the search step.
     */
    private val place = SignalPlace("Springfield, Oregon, United States", 44.05, -123.02)

    @Test
    fun placeSearchAndReadingsGoIntoTheContextAndWatchNote() = runBlocking {
        StandIn.start()
        val http = HttpClient(OkHttp)
        val client = SignalOutdoorClient(http)
        try {
            // "Springfield USA" finds nothing, so "Springfield" is searched and "USA" keeps the US place.
            val found = OutsideBrief.searchPlaces("Springfield, USA", client::searchPlaces)
            // The country part of the query filters the results down to the single US place.
            assertEquals(1, found.size)
            assertTrue(found[0].name, found[0].name.startsWith("Springfield, ") && found[0].name.endsWith(", United States"))
            // The same instant goes to collect, context and watchNote, so the note reports
            // "fetched 0 min ago".
            val now = System.currentTimeMillis()
            // The tides source needs a NOAA station id; the validate test shows a selection
            // without one is refused.
            val readings = client.collect(OutdoorConfig(found[0], setOf("environment.current", "environment.tides"), "9432780"), now)
            val context = OutsideBrief.context(readings, 6000, now)
            // The context lists each source with its count of available readings and how many
            // detailed readings were left out.
            assertTrue(context, context.contains("environment.current: 1 available\nenvironment.tides: 1 available\n") && context.contains("Omitted detailed readings: 0."))
            val note = OutsideBrief.watchNote(readings, now)
            assertTrue(note, note.startsWith("Outside: ${found[0].name} · fetched 0 min ago. Open-Meteo / NOAA."))
        } finally {
            // Closed in finally so a failed assertion still releases the client.
            client.close()
        }
        // Closing the SignalOutdoorClient leaves the HttpClient it was given open, so the test
        // closes that client itself.
        assertTrue(http.isActive)
        http.close()
    }

    @Test
    fun readingsGoIntoALocalAnswerAndReachTheCaller() {
        StandIn.start()
        // The property holds only for this test and is cleared in finally, so later tests in the
        // same JVM do not inherit it.
        System.setProperty("standin.aicore", "available")
        val selection = OutdoorConfig(place, setOf("environment.current", "environment.tides"), "9432780")
        val base = Config(provider = "local-nano", model = "android-system", tools = ToolConfig(enabled = true, webSearch = false, outsideEnabled = true, outside = selection))
        // Consent is bound to this exact config through OutsideBrief.binding; the validate test
        // shows that a binding made for one provider is refused for another.
        val config = base.copy(tools = base.tools.copy(outsideConsent = OutsideBrief.binding(base)))
        // No key is stored anywhere, and the local-nano answer still completes, so the answer does
        // not depend on one.
        val secrets = object : Secrets {
            override suspend fun get(provider: String): String? = null
            override suspend fun put(provider: String, key: String) = Unit
        }
        // The local answer is injected from LocalModels, so the brief's context reaches the
        // on-phone path instead of a hosted provider.
        val providers = Providers(HttpClient(OkHttp), secrets, localAnswer = LocalModels.get(RuntimeEnvironment.getApplication())::answer)
        var recorded = emptyList<OutdoorReading>()
        try {
            // onOutside receives the readings as they are fetched, and the test compares them with
            // those carried on the reply.
            val reply = runBlocking { providers.answer(config, listOf("user" to "Tide today?"), onOutside = { recorded = it }) }
            assertEquals(listOf("environment.current", "environment.tides"), recorded.map { it.sourceKey })
            assertEquals(recorded, reply.outsideReadings)
            assertTrue(reply.toolsUsed.toString(), "Outside brief" in reply.toolsUsed)
            // One source entry is listed per data service, in the order of the sources above.
            assertEquals(listOf("Open-Meteo", "NOAA CO-OPS"), reply.sources.map { it.title })
            // The on-phone model read the Outside brief context along with the question.
            val words = Regex("read (\\d+) words").find(reply.text)!!.groupValues[1].toInt()
            assertTrue(reply.text, words > 100)
        } finally {
            System.clearProperty("standin.aicore")
        }
    }

    @Test
    fun validateRefusesIncompleteOrUnconsentedSelections() {
        val tools = ToolConfig(enabled = true, outsideEnabled = true)
        val selection = OutdoorConfig(place, setOf("environment.tides"), "9432780")
        // Returns null when validate accepts the config, or otherwise the ProviderFailure message.
        fun refusal(outside: OutdoorConfig?, provider: String = "openai"): String? {
            val config = Config(provider = provider, tools = tools.copy(outside = outside))
            // The consent binding is made with the default provider, which the last two assertions
            // show matches "openai" but not "anthropic".
            val consented = config.copy(tools = config.tools.copy(outsideConsent = OutsideBrief.binding(Config(tools = config.tools))))
            return try { OutsideBrief.validate(consented); null } catch (failure: ProviderFailure) { failure.message }
        }
        assertEquals("Choose a place for Outside brief in Tools.", refusal(null))
        // A 600 km radius makes the selection invalid as a whole, so the message is the general
        // check rather than a specific field.
        assertEquals("Check the place, sources and station in Outside brief.", refusal(selection.copy(radiusKm = 600)))
        assertEquals("Choose at least one Outside brief source.", refusal(selection.copy(sources = emptySet())))
        assertEquals("Choose a NOAA station for tide predictions.", refusal(selection.copy(tideStation = "")))
        assertEquals(null, refusal(selection))
        assertEquals("Review Outside brief sharing for this answer source in Tools.", refusal(selection, provider = "anthropic"))
    }
}
