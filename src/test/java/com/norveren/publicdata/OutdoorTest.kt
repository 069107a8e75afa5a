/*
 * Tests SignalOutdoorClient and outdoorResponse against StandIn. One test collects readings from
 * every source for one place, checking their order and status. It also covers an unknown tide
 * station and empty or invalid source selections. The other test feeds crafted JSON replies to
 * check the nesting and size limits on what is accepted. Each test instance starts StandIn and
 * owns one HttpClient, closed afterwards, and every collect runs with its own SignalOutdoorClient,
 * closed in finally.
 */
package com.norveren.publicdata

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Answer
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class OutdoorTest {
    /**
     * StandIn is started while the instance is built, before any request.
     */
    private val http = HttpClient(OkHttp).also { StandIn.start() }
    private val place = SignalPlace("Springfield, Oregon, United States", 44.05, -123.02)

    @After
    fun close() = http.close()

    private fun <T> withClient(block: suspend (SignalOutdoorClient) -> T): T = runBlocking {
        val client = SignalOutdoorClient(http)
        try { block(client) } finally { client.close() }
    }

    @Test
    fun collectGivesEachSourceItsReadingsWithStatus() {
        val now = System.currentTimeMillis()
        val config = OutdoorConfig(place, SignalOutdoorSources.all.map { it.key }.toSet(), "9432780", 200)
        val readings = withClient { it.collect(config, now) }
        // The first three readings come in this fixed order, each available, non-empty and not yet
        // expired.
        assertEquals(listOf("environment.current", "environment.daily", "environment.hourly"), readings.take(3).map { it.sourceKey })
        assertTrue(readings.take(3).all { it.status == OutdoorStatus.AVAILABLE && it.values.isNotEmpty() && it.expiresAt > now })
        val tides = readings.single { it.sourceKey == "environment.tides" }
        assertEquals(OutdoorStatus.AVAILABLE, tides.status)
        // Tide values must be in strictly increasing time order.
        assertTrue(tides.values.zipWithNext().all { (a, b) -> a.validAt!! < b.validAt!! })
        // Alerts are either an empty reading or marked as official.
        assertTrue(readings.filter { it.sourceKey == "environment.alerts" }.all { it.status == OutdoorStatus.EMPTY || it.basis == OutdoorBasis.OFFICIAL_ALERT })
        assertTrue(readings.any { it.sourceKey == "environment.earthquakes" && it.provider == "USGS" })
        // An unknown station gets the not-found reply; an empty source list asks nothing.
        val unknown = withClient { it.collect(config.copy(sources = setOf("environment.tides"), tideStation = "1234567"), now) }
        assertEquals(OutdoorStatus.UNSUPPORTED, unknown.single().status)
        assertEquals(emptyList<OutdoorReading>(), withClient { it.collect(config.copy(sources = emptySet()), now) })
        // The selection is checked before the empty-sources shortcut.
        assertTrue(runCatching { withClient { it.collect(config.copy(sources = emptySet(), radiusKm = 5), now) } }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun repliesOverTheSizeOrDepthBoundAreRejected() {
        // 32 levels of nesting pass and 33 do not. A string of 524288 characters, 512 × 1024, is
        // too big. A body whose status field holds 503 fails even though the HTTP status is 200.
        val bodies = mapOf(
            "/outdoor-test/deep32" to "{\"a\":".repeat(32) + "1" + "}".repeat(32),
            "/outdoor-test/deep33" to "{\"a\":".repeat(33) + "1" + "}".repeat(33),
            "/outdoor-test/big" to "{\"a\":\"" + "x".repeat(524288) + "\"}",
            "/outdoor-test/status" to "{\"status\":503}",
        )
        // Every path answers HTTP 200, so only the body decides acceptance.
        bodies.forEach { (path, body) -> StandIn.route("*", path) { Answer.text(200, body) } }
        val accepted = bodies.keys.filter { path ->
            runCatching { runBlocking { http.get(StandIn.base + path).outdoorResponse(allowNotFound = false) } }.isSuccess
        }
        assertEquals(listOf("/outdoor-test/deep32"), accepted)
    }
}
