/*
 * Dispatches a source key to its fetcher; any key other than alerts or tides goes to earthquakes.
 */
package com.norveren.publicdata

internal suspend fun SignalOutdoorClient.sourceReadings(
    key: String,
    config: OutdoorConfig,
    now: Long
): List<OutdoorReading> = when (key) {
    "environment.alerts" -> alerts(config, now)
    "environment.tides" -> tides(config, now)
    else -> earthquakes(config, now)
}
