/*
 * Fetches place search results and outdoor readings from four public services and turns each JSON
 * reply into OutdoorReading values. Each source method builds a GET on the private client and
 * passes the reply through outdoorResponse, where allowNotFound decides whether a not-found reply
 * may come back as a null payload. It then fills a template from reading() with copy. reading()
 * looks up the key in SignalOutdoorSources.all and the group in the companion maps, so a key or
 * group missing there throws. guarded wraps one source call so that a failure becomes an
 * UNAVAILABLE reading while cancellation still propagates.
 */
package com.norveren.publicdata

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpHeaders
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Reads Open-Meteo (places, weather), National Weather Service alerts, NOAA CO-OPS tide predictions
 * and USGS earthquakes. It sends requests through its own client on the given client's engine, so
 * close() leaves the given client open.
 */
class SignalOutdoorClient(http: HttpClient) {
    /**
     * A separate client on the shared engine; with expectSuccess off, Ktor does not throw on
     * non-2xx replies, so those replies reach outdoorResponse. Each request is limited to 20 s.
     */
    private val client = HttpClient(http.engine) {
        expectSuccess = false
        install(HttpTimeout) { requestTimeoutMillis = 20_000 }
    }
    /**
     * The forecast helper shares this client, so close() also ends its requests.
     */
    val weather = SignalWeather(client)

    fun close() = client.close()

    /**
     * A missing "results" array gives an empty list, but a result without latitude or longitude
     * throws. The name joins only the non-blank parts, so name "Portland", admin1 "Oregon" and
     * country "United States" give "Portland, Oregon, United States", and a missing admin1 gives
     * "Portland, United States".
     */
    suspend fun searchPlaces(query: String): List<SignalPlace> {
        val payload = requireNotNull(
            client.prepareGet("https://geocoding-api.open-meteo.com/v1/search") {
                parameter("name", query)
                parameter("count", 10)
                parameter("language", "en")
                parameter("format", "json")
            }.execute { it.outdoorResponse(allowNotFound = false) }.payload,
        )
        return (payload["results"] as? JsonArray).orEmpty().map { result ->
            val place = result.jsonObject
            SignalPlace(
                listOf("name", "admin1", "country").mapNotNull { text(place, it) }.joinToString(", "),
                requireNotNull(number(place, "latitude")),
                requireNotNull(number(place, "longitude")),
            )
        }
    }

    /** A failing source gives one unavailable reading instead of failing the whole brief. */
    suspend fun guarded(key: String, config: OutdoorConfig, now: Long, block: suspend () -> List<OutdoorReading>): List<OutdoorReading> =
        try {
            guardedBlock(block)
        } catch (failure: CancellationException) {
            // CancellationException is itself an Exception, so it must be caught first and
            // rethrown; otherwise cancelling the brief would be recorded as an unavailable source.
            throw failure
        } catch (_: Exception) {
            // reading() runs inside the catch, so a key unknown to SignalOutdoorSources.all still
            // throws from here.
            listOf(reading(key, config, now, OutdoorStatus.UNAVAILABLE))
        }

    /**
     * A section's "time" is an array for the hourly and daily series and a single value for
     * current; wrapping the single value lets both cases follow one path. Times arrive in epoch
     * seconds and are multiplied by 1000. Each other column, except "time" and "interval", gives
     * one value per index, paired with the time at the same index. Its unit is taken from the
     * units object under the column's name, or left empty.
     */
    internal fun outdoorWeatherReadings(observation: SignalWeather.Observation, place: SignalPlace?): Iterable<OutdoorReading> {
        val data = observation.data
        val series = data["time"] is JsonArray
        val times = (data["time"] as? JsonArray ?: JsonArray(listOfNotNull(data["time"]))).map { it.jsonPrimitive.long * 1000 }
        val values = data.filterKeys { it != "time" && it != "interval" }.flatMap { (name, column) ->
            val unit = observation.units?.let { text(it, name) }.orEmpty()
            (column as? JsonArray ?: JsonArray(listOf(column))).mapIndexed { index, value ->
                OutdoorValue(name, value.jsonPrimitive.content, unit, times.getOrNull(index))
            }
        }.sortedWith(ValidAtComparator())
        // Only a single current value has a source time. For example, fetched at 10:00 with a time
        // of 06:30, the gap is 3.5 h, more than 3 h, so the reading is STALE. A gap of exactly 3 h
        // stays AVAILABLE.
        val sourceAt = times.firstOrNull().takeIf { !series }
        val status = when {
            values.isEmpty() -> OutdoorStatus.EMPTY
            sourceAt != null && observation.fetchedAt - sourceAt > 3 * HOUR -> OutdoorStatus.STALE
            else -> OutdoorStatus.AVAILABLE
        }
        // reading() only uses the place from the config, so a config that holds just the place is
        // enough here. A series gets its first and last times as the valid range.
        return listOf(
            reading(observation.key, OutdoorConfig(place), observation.fetchedAt, status).copy(
                sourceAt = sourceAt,
                validFrom = times.firstOrNull().takeIf { series },
                validUntil = times.lastOrNull().takeIf { series },
                values = values,
            ),
        )
    }

    /**
     * Locale.ROOT keeps the decimal point, so the point reads like "45.5152,-122.6784" even where
     * the default locale uses commas. A null payload means a not-found reply, which becomes one
     * UNSUPPORTED reading. A payload without "features", or a feature without "properties",
     * throws.
     */
    suspend fun alerts(config: OutdoorConfig, now: Long): List<OutdoorReading> {
        val place = requireNotNull(config.place)
        val payload = client.prepareGet("https://api.weather.gov/alerts/active") {
            parameter("point", String.format(Locale.ROOT, "%.4f,%.4f", place.latitude, place.longitude))
            identify("application/geo+json")
        }.execute { it.outdoorResponse(allowNotFound = true) }.payload
            ?: return listOf(reading("environment.alerts", config, now, OutdoorStatus.UNSUPPORTED))
        val features = requireNotNull(payload["features"]).jsonArray
        if (features.isEmpty()) return listOf(reading("environment.alerts", config, now, OutdoorStatus.EMPTY))
        // Each alert becomes its own reading. The title falls back from headline to event to a
        // fixed text, and the start falls back from onset to effective. Only non-blank fields
        // become values.
        return features.map { feature ->
            val alert = requireNotNull(feature.jsonObject["properties"]).jsonObject
            reading("environment.alerts", config, now, OutdoorStatus.AVAILABLE).copy(
                title = text(alert, "headline") ?: text(alert, "event") ?: "Weather alert",
                attributionUrl = text(alert, "@id") ?: "https://alerts.weather.gov/",
                sourceAt = isoTime(alert, "sent"),
                validFrom = isoTime(alert, "onset") ?: isoTime(alert, "effective"),
                validUntil = isoTime(alert, "ends"),
                messageExpiresAt = isoTime(alert, "expires"),
                values = listOf("event", "severity", "urgency", "areaDesc", "instruction").mapNotNull { name ->
                    text(alert, name)?.let { OutdoorValue(name, it) }
                },
            )
        }
    }

    /** An unknown station gets the service's not-found reply, which becomes an unsupported reading. */
    suspend fun tides(config: OutdoorConfig, now: Long): List<OutdoorReading> {
        // begin_date is now in UTC, and range 24 asks for the next 24 hours. The hilo interval
        // returns only highs and lows, and time_zone gmt keeps the returned times in UTC so they
        // can be parsed with ZoneOffset.UTC below.
        val payload = client.prepareGet("https://api.tidesandcurrents.noaa.gov/api/prod/datagetter") {
            parameter("product", "predictions")
            parameter("station", config.tideStation)
            parameter("begin_date", DateTimeFormatter.ofPattern("yyyyMMdd HH:mm").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(now)))
            parameter("range", 24)
            parameter("datum", "MLLW")
            parameter("interval", "hilo")
            parameter("units", "metric")
            parameter("time_zone", "gmt")
            parameter("format", "json")
            identify("application/json")
        }.execute { it.outdoorResponse(allowNotFound = true) }.payload
            ?: return listOf(reading("environment.tides", config, now, OutdoorStatus.UNSUPPORTED))
        // Each prediction's "t" has the form "yyyy-MM-dd HH:mm"; a missing or differently shaped
        // value throws. Type "H" is a high tide, and any other type counts as low. No predictions
        // give an EMPTY reading, and its valid range stays null.
        val values = (payload["predictions"] as? JsonArray).orEmpty().map { prediction ->
            val tide = prediction.jsonObject
            val at = LocalDateTime.parse(text(tide, "t"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).toInstant(ZoneOffset.UTC).toEpochMilli()
            OutdoorValue(if (text(tide, "type") == "H") "high tide" else "low tide", text(tide, "v").orEmpty(), "m", at)
        }
        return listOf(
            reading("environment.tides", config, now, if (values.isEmpty()) OutdoorStatus.EMPTY else OutdoorStatus.AVAILABLE).copy(
                title = "Tide predictions · station ${config.tideStation}",
                attributionUrl = "https://tidesandcurrents.noaa.gov/stationhome.html?id=${config.tideStation}",
                validFrom = values.firstOrNull()?.validAt,
                validUntil = values.lastOrNull()?.validAt,
                values = values,
            ),
        )
    }

    /**
     * The query covers the 24 hours before now, as an ISO instant, within the saved radius, and
     * returns at most 20 events ordered by time. A payload without "features" throws, and no
     * features give one EMPTY reading.
     */
    suspend fun earthquakes(config: OutdoorConfig, now: Long): List<OutdoorReading> {
        val place = requireNotNull(config.place)
        val payload = requireNotNull(
            client.prepareGet("https://earthquake.usgs.gov/fdsnws/event/1/query") {
                parameter("format", "geojson")
                parameter("latitude", place.latitude)
                parameter("longitude", place.longitude)
                parameter("maxradiuskm", config.radiusKm)
                parameter("starttime", Instant.ofEpochMilli(now - 24 * HOUR).toString())
                parameter("orderby", "time")
                parameter("limit", 20)
                identify("application/json")
            }.execute { it.outdoorResponse(allowNotFound = false) }.payload,
        )
        val features = requireNotNull(payload["features"]).jsonArray
        if (features.isEmpty()) return listOf(reading("environment.earthquakes", config, now, OutdoorStatus.EMPTY))
        return features.map { feature ->
            val quake = requireNotNull(feature.jsonObject["properties"]).jsonObject
            // Depth is the third GeoJSON coordinate. A missing geometry or a short array leaves it
            // out.
            val depth = (feature.jsonObject["geometry"] as? JsonObject)?.get("coordinates")?.jsonArray?.getOrNull(2)
            // Magnitude is always listed, with empty text when absent, while place and depth
            // appear only when present. The "time" number becomes the source time in milliseconds.
            reading("environment.earthquakes", config, now, OutdoorStatus.AVAILABLE).copy(
                title = text(quake, "title") ?: "Earthquake",
                attributionUrl = text(quake, "url") ?: "https://earthquake.usgs.gov/earthquakes/map/",
                sourceAt = number(quake, "time")?.toLong(),
                values = listOfNotNull(
                    OutdoorValue("magnitude", text(quake, "mag").orEmpty()),
                    text(quake, "place")?.let { OutdoorValue("place", it) },
                    depth?.let { OutdoorValue("depth", it.jsonPrimitive.content, "km") },
                ),
            )
        }
    }

    /** A reading of the key's source with no values; the sources above fill in the rest with copy. */
    private fun reading(key: String, config: OutdoorConfig, now: Long, status: OutdoorStatus): OutdoorReading {
        // The key must match a source, and the source's group must be in all three maps; getValue
        // throws otherwise. expiresAt adds the group's lifetime: a weather alert fetched at now
        // expires 600,000 ms (10 min) later, an earthquake reading after 30 min, and tides after 6
        // h.
        val source = SignalOutdoorSources.all.first { it.key == key }
        return OutdoorReading(
            sourceKey = key,
            title = source.name,
            place = config.place?.name.orEmpty(),
            provider = source.group,
            attributionUrl = homes.getValue(source.group),
            basis = bases.getValue(source.group),
            status = status,
            fetchedAt = now,
            expiresAt = now + lifetimes.getValue(source.group),
        )
    }

    private fun HttpRequestBuilder.identify(accept: String) {
        header(HttpHeaders.Accept, accept)
        header(HttpHeaders.UserAgent, "Agent Command (Android)")
    }

    /**
     * OffsetDateTime.parse needs an offset in the text, so a time without one throws. An absent or
     * blank field gives null.
     */
    private fun isoTime(obj: JsonObject, key: String): Long? = text(obj, key)?.let { java.time.OffsetDateTime.parse(it).toInstant().toEpochMilli() }

    companion object {
        private const val HOUR = 3_600_000L
        private val homes = mapOf(
            "Open-Meteo" to "https://open-meteo.com/",
            "National Weather Service" to "https://www.weather.gov/",
            "NOAA CO-OPS" to "https://tidesandcurrents.noaa.gov/",
            "USGS" to "https://earthquake.usgs.gov/",
        )
        private val bases = mapOf(
            "Open-Meteo" to OutdoorBasis.MODEL_FORECAST,
            "National Weather Service" to OutdoorBasis.OFFICIAL_ALERT,
            "NOAA CO-OPS" to OutdoorBasis.OFFICIAL_PREDICTION,
            "USGS" to OutdoorBasis.OFFICIAL_REPORT,
        )
        /**
         * Lifetimes are in milliseconds, keyed by the same group names as SignalSource.group.
         */
        private val lifetimes = mapOf("Open-Meteo" to HOUR, "National Weather Service" to HOUR / 6, "NOAA CO-OPS" to 6 * HOUR, "USGS" to HOUR / 2)

        /**
         * Reads a primitive's content as a number, so a quoted "12.5" parses as well. An object,
         * an array, a JSON null or non-numeric text gives null.
         */
        fun number(obj: JsonObject, key: String): Double? = (obj[key] as? JsonPrimitive)?.doubleOrNull

        /**
         * Numbers come back as their text, for example a magnitude of 4.2 becomes "4.2". JSON null
         * and blank strings give null, so the callers' fallbacks apply.
         */
        private fun text(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }
}
