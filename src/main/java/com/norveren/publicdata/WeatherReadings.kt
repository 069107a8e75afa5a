/*
 * Fetches weather observations for the requested keys at the configured place and expands each
 * observation into readings for that place.
 */
package com.norveren.publicdata

internal suspend fun SignalOutdoorClient.weatherReadings(
    weatherKeys: Set<String>,
    config: OutdoorConfig,
    now: Long
): List<OutdoorReading> = weather.collect(weatherKeys, config.place, now = now)
    .flatMap { observation -> outdoorWeatherReadings(observation, config.place) }
