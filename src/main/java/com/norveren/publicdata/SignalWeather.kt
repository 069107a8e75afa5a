/*
 * Fetches one Open-Meteo forecast for a place and splits the reply into one Observation for each
 * selected weather key. collect asks only for the sections the keys name and takes each section
 * and its units from the same payload, which SignalOutdoorClient.outdoorWeatherReadings later
 * turns into readings.
 */
package com.norveren.publicdata

import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Open-Meteo forecasts: one request serves every selected weather key. */
class SignalWeather internal constructor(private val client: HttpClient) {
    /** One section of the forecast reply (current, hourly or daily) with its units. */
    class Observation(val key: String, val data: JsonObject, val units: JsonObject?, val fetchedAt: Long)

    /**
     * Each key "environment.X" selects section X. A key without an entry in variables is not
     * requested, so its section is missing from the payload and requireNotNull fails. unixtime and
     * GMT make every time an epoch second in UTC. Observations follow the sorted key order and all
     * share the same fetch time.
     */
    suspend fun collect(keys: Set<String>, place: SignalPlace?, now: Long): List<Observation> {
        val at = requireNotNull(place)
        val payload = requireNotNull(
            client.prepareGet("https://api.open-meteo.com/v1/forecast") {
                parameter("latitude", at.latitude)
                parameter("longitude", at.longitude)
                variables.filterKeys { "environment.$it" in keys }.forEach { (section, names) -> parameter(section, names) }
                parameter("forecast_hours", 12)
                parameter("forecast_days", 3)
                parameter("timeformat", "unixtime")
                parameter("timezone", "GMT")
            }.execute { it.outdoorResponse(allowNotFound = false) }.payload,
        )
        return keys.sorted().map { key ->
            val section = key.substringAfter('.')
            Observation(key, requireNotNull(payload[section]).jsonObject, payload["${section}_units"] as? JsonObject, now)
        }
    }

    companion object {
        private val variables = mapOf(
            "current" to "temperature_2m,apparent_temperature,relative_humidity_2m,precipitation,weather_code,wind_speed_10m,wind_gusts_10m",
            "hourly" to "temperature_2m,precipitation_probability,wind_speed_10m",
            "daily" to "temperature_2m_max,temperature_2m_min,precipitation_sum,uv_index_max",
        )
        /**
         * The Open-Meteo subset of the sources: current, hourly and daily.
         */
        val keys = SignalOutdoorSources.all.filter { it.group == "Open-Meteo" }.map { it.key }.toSet()
    }
}
