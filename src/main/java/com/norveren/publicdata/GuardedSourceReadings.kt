/*
 * Fetches one non-weather source's readings through guarded, passing the same key, config and
 * time.
 */
package com.norveren.publicdata

internal suspend fun SignalOutdoorClient.guardedSourceReadings(
    key: String,
    config: OutdoorConfig,
    now: Long
): List<OutdoorReading> = guarded(
    key = key,
    config = config,
    now = now
) {
    sourceReadings(
        key = key,
        config = config,
        now = now
    )
}
