/*
 * Stands in for the public outdoor services the Outside brief reads: Open-Meteo geocoding and
 * forecast, National Weather Service alerts, NOAA CO-OPS tide predictions and USGS earthquakes.
 * Every figure is computed from the request (name, coordinates, station, times); an unknown
 * station gets the not-found reply.
 */
package standin

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin
import java.util.Random
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private val states = listOf("Oregon", "Maine", "Texas", "Ohio", "Florida", "Washington", "New York", "California")
private val abroad = listOf("Ontario" to "Canada", "Bavaria" to "Germany", "Kent" to "United Kingdom", "Queensland" to "Australia", "Hokkaido" to "Japan")
private val regions = (states + abroad.flatMap { it.toList() } + listOf("USA", "United States")).map { it.lowercase() }

internal fun StandIn.outdoorRoutes() {
    StandIn.route("geocoding-api.open-meteo.com", "/v1/search") { call -> Answer.json(200, places(call.query["name"].orEmpty())) }
    StandIn.route("api.open-meteo.com", "/v1/forecast") { call -> forecast(call) }
    StandIn.route("api.weather.gov", "/alerts/active") { call -> alerts(call) }
    StandIn.route("api.tidesandcurrents.noaa.gov", "/api/prod/datagetter") { call -> tides(call) }
    StandIn.route("earthquake.usgs.gov", "/fdsnws/event/1/query") { call -> earthquakes(call) }
}

private fun seed(vararg parts: Any): Int = Random(parts.joinToString("|").hashCode().toLong()).nextInt(1_000_000)

/** Like the real search, a name followed by a region, country or short qualifier matches nothing. */
private fun places(name: String): JsonObject = buildJsonObject {
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    put("generationtime_ms", 0.4)
    val query = words.joinToString(" ").lowercase()
    // Unlike the real geocoder, which honours a count parameter (ten results by default) and a
    // language parameter, every accepted name here yields exactly two places whatever else the
    // query holds.
    if (words.isEmpty() || words.drop(1).any { it.length <= 2 } || regions.any { query.endsWith(" $it") }) return@buildJsonObject
    val h = seed(name.lowercase())
    val title = words.joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercaseChar) }
    val (region, country) = abroad[h % abroad.size]
    putJsonArray("results") {
        add(buildJsonObject {
            put("id", h); put("name", title); put("latitude", 25.0 + h % 2400 / 100.0); put("longitude", -124.0 + h % 5700 / 100.0)
            put("admin1", states[h % states.size]); put("country", "United States"); put("country_code", "US")
        })
        add(buildJsonObject {
            put("id", h + 1); put("name", title); put("latitude", -40.0 + h % 9000 / 100.0); put("longitude", h % 15000 / 100.0)
            put("admin1", region); put("country", country)
        })
    }
}

private fun coordinates(call: Call): Pair<Double, Double>? {
    val latitude = call.query["latitude"]?.toDoubleOrNull() ?: return null
    val longitude = call.query["longitude"]?.toDoubleOrNull() ?: return null
    return (latitude to longitude).takeIf { latitude in -90.0..90.0 && longitude in -180.0..180.0 }
}

private val units = mapOf("temperature" to "°C", "apparent" to "°C", "humidity" to "%", "probability" to "%", "precipitation" to "mm", "wind" to "km/h", "weather_code" to "wmo code", "uv" to "")

/** A plausible figure for one Open-Meteo variable at a place and time (epoch seconds). */
private fun figure(name: String, latitude: Double, longitude: Double, time: Long): Double {
    val hour = (time / 3600.0 + longitude / 15.0) % 24
    val temperature = 27 - 0.45 * abs(latitude) + 6 * sin(2 * PI * (hour - 9) / 24)
    val h = seed(name, floor(latitude), floor(longitude), time / 3600)
    val value = when {
        name.startsWith("temperature_2m_max") -> temperature + 4
        name.startsWith("temperature_2m_min") -> temperature - 6
        name.startsWith("temperature") -> temperature
        name.startsWith("apparent") -> temperature - 1.5
        "humidity" in name || "probability" in name -> (h % 100).toDouble()
        name == "weather_code" -> listOf(0, 1, 2, 3, 45, 61, 80)[h % 7].toDouble()
        "precipitation" in name -> h % 60 / 10.0
        name.startsWith("uv") -> 8 * cos(latitude * PI / 180) * (h % 10) / 10
        else -> 5 + h % 300 / 10.0
    }
    return (value * 10).roundToLong() / 10.0
}

private fun forecast(call: Call): Answer {
    val (latitude, longitude) = coordinates(call)
        ?: return Answer.json(400, buildJsonObject { put("error", true); put("reason", "Latitude and longitude must be in range.") })
    val now = System.currentTimeMillis() / 1000
    // Times here are always unix seconds and the timezone parameter is ignored, whereas Open-Meteo
    // returns ISO 8601 strings unless timeformat=unixtime is asked for; hourly data here also
    // starts at the current hour and defaults to 24 values, where the real service starts at local
    // midnight and spans forecast_days, seven by default.
    val steps = mapOf(
        "current" to listOf(now / 900 * 900),
        "hourly" to List(call.query["forecast_hours"]?.toIntOrNull() ?: 24) { now / 3600 * 3600 + it * 3600L },
        "daily" to List(call.query["forecast_days"]?.toIntOrNull() ?: 7) { now / 86400 * 86400 + it * 86400L },
    )
    return Answer.json(200, buildJsonObject {
        put("latitude", latitude); put("longitude", longitude); put("timezone", "GMT")
        for ((section, times) in steps) {
            val names = call.query[section]?.split(",")?.filter { it.isNotBlank() } ?: continue
            putJsonObject("${section}_units") {
                put("time", "unixtime")
                // Units are matched by substring, so wind_direction_10m gets km/h and a speed-like
                // value here, where Open-Meteo reports degrees; a variable missing from the table,
                // such as cloud_cover, gets an empty unit instead of its real one.
                names.forEach { name -> put(name, units.entries.firstOrNull { it.key in name }?.value.orEmpty()) }
            }
            putJsonObject(section) {
                if (section == "current") {
                    put("time", times[0]); put("interval", 900)
                    names.forEach { put(it, figure(it, latitude, longitude, times[0])) }
                } else {
                    putJsonArray("time") { times.forEach { add(it) } }
                    names.forEach { name -> putJsonArray(name) { times.forEach { add(figure(name, latitude, longitude, it)) } } }
                }
            }
        }
    })
}

private val events = listOf("Wind Advisory" to "Moderate", "Flood Watch" to "Severe", "Dense Fog Advisory" to "Minor", "Winter Weather Advisory" to "Moderate", "Heat Advisory" to "Moderate")

private fun iso(millis: Long): String = Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).toString()

/** Zero to two alerts for points in the United States, from the point and the hour; none elsewhere. */
private fun alerts(call: Call): Answer {
    val point = call.query["point"]?.split(",")?.mapNotNull { it.toDoubleOrNull() }
    if (point?.size != 2) return Answer.json(400, buildJsonObject { put("title", "Bad Request"); put("status", 400); put("detail", "Parameter \"point\" is invalid.") })
    val (latitude, longitude) = point
    val now = System.currentTimeMillis() / 3_600_000 * 3_600_000
    val h = seed(floor(latitude * 10), floor(longitude * 10), now)
    val count = if (latitude in 18.0..72.0 && longitude in -180.0..-64.0) h % 3 else 0
    return Answer.json(200, buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            repeat(count) { index ->
                val (event, severity) = events[(h + index) % events.size]
                val id = "urn:oid:2.49.0.1.840.0.${h + index}"
                add(buildJsonObject {
                    put("id", "https://api.weather.gov/alerts/$id"); put("type", "Feature")
                    putJsonObject("properties") {
                        put("@id", "https://api.weather.gov/alerts/$id"); put("id", id)
                        put("areaDesc", String.format(Locale.ROOT, "Area around %.2f, %.2f", latitude, longitude))
                        put("sent", iso(now - 3_600_000)); put("effective", iso(now - 3_600_000)); put("onset", iso(now + 3_600_000 * (index + 1)))
                        put("expires", iso(now + 6 * 3_600_000)); put("ends", iso(now + 12 * 3_600_000))
                        put("severity", severity); put("urgency", "Expected"); put("event", event)
                        put("headline", "$event issued ${iso(now - 3_600_000)} by NWS")
                        put("instruction", "Follow the $event guidance of your local officials.")
                    }
                })
            }
        }
    })
}

/** High and low tides of a semidiurnal tide whose phase and range follow from the station id. */
private fun tides(call: Call): Answer {
    val station = call.query["station"].orEmpty()
    if (!station.matches(Regex("[89][0-9]{6}"))) {
        return Answer.json(404, buildJsonObject { putJsonObject("error") { put("message", "No data was found. This product may not be offered at this station at the requested time.") } })
    }
    // Only station, begin_date and range are read: product, datum, units and time_zone are
    // ignored, so heights never switch between feet and metres and times are always GMT, unlike
    // the real datagetter; any seven-digit id starting with 8 or 9 passes, not only existing
    // stations.
    val begin = LocalDateTime.parse(call.query["begin_date"], DateTimeFormatter.ofPattern("yyyyMMdd HH:mm")).toInstant(ZoneOffset.UTC).toEpochMilli()
    val end = begin + (call.query["range"]?.toLongOrNull() ?: 24) * 3_600_000
    val id = station.toLong()
    val period = 44_712_000L
    val mean = 1.0 + id % 7 / 10.0
    val amplitude = 0.5 + id % 11 / 10.0
    val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)
    var high = begin - Math.floorMod(begin - id % 1242 * 36_000, period)
    return Answer.json(200, buildJsonObject {
        putJsonArray("predictions") {
            while (high <= end) {
                listOf(high to "H", high + period / 2 to "L").filter { it.first in begin..end }.forEach { (at, type) ->
                    add(buildJsonObject {
                        put("t", format.format(Instant.ofEpochMilli(at)))
                        // Every high and every low gets the same height here, whereas real
                        // predictions vary from one tide to the next.
                        put("v", String.format(Locale.ROOT, "%.3f", if (type == "H") mean + amplitude else mean - amplitude))
                        put("type", type)
                    })
                }
                high += period
            }
        }
    })
}

/** Up to three earthquakes inside the radius since starttime, placed from the query's coordinates and day. */
private fun earthquakes(call: Call): Answer {
    // A point is required here, whereas the USGS query also runs with no coordinates at all; the
    // reply is always GeoJSON, though the real service answers in QuakeML unless format=geojson is
    // given.
    val (latitude, longitude) = coordinates(call) ?: return Answer.text(400, "Bad Request: latitude and longitude are required.")
    val radius = call.query["maxradiuskm"]?.toDoubleOrNull() ?: 100.0
    // Instant.parse needs a full timestamp ending in Z or an offset, so a bare date, which the
    // USGS service accepts, throws here.
    val start = call.query["starttime"]?.let { Instant.parse(it).toEpochMilli() } ?: (System.currentTimeMillis() - 86_400_000)
    val now = System.currentTimeMillis()
    val h = seed(floor(latitude), floor(longitude), now / 86_400_000)
    val count = minOf(h % 4, call.query["limit"]?.toIntOrNull() ?: 20)
    return Answer.json(200, buildJsonObject {
        put("type", "FeatureCollection")
        putJsonObject("metadata") { put("generated", now); put("status", 200); put("count", count) }
        putJsonArray("features") {
            // Events come out in no time order, while the real service lists the newest first by
            // default.
            repeat(count) { index ->
                val k = seed(h, index)
                val distance = radius * (k % 90 + 5) / 100
                val bearing = k % 360 * PI / 180
                val lat = latitude + distance / 111.0 * cos(bearing)
                val lon = longitude + distance / (111.0 * cos(latitude * PI / 180).coerceAtLeast(0.1)) * sin(bearing)
                val magnitude = 1.5 + k % 40 / 10.0
                val place = String.format(Locale.ROOT, "%.0f km from %.2f, %.2f", distance, latitude, longitude)
                add(buildJsonObject {
                    put("type", "Feature"); put("id", "sa$k")
                    putJsonObject("properties") {
                        put("mag", magnitude); put("place", place); put("time", start + (now - start) * (k % 100) / 100)
                        put("url", "https://earthquake.usgs.gov/earthquakes/eventpage/sa$k"); put("title", "M $magnitude - $place")
                    }
                    putJsonObject("geometry") { put("type", "Point"); putJsonArray("coordinates") { add(lon); add(lat); add(k % 300 / 10.0) } }
                })
            }
        }
    })
}
