/*
 * Collects outdoor readings concurrently: one task covers all requested weather keys and one task
 * runs per requested alert, tide or earthquake source, and the results are concatenated in launch
 * order.
 */
package com.norveren.publicdata

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

internal suspend fun SignalOutdoorClient.collect(
    config: OutdoorConfig,
    now: Long
): List<OutdoorReading> = supervisorScope {
    SignalOutdoorSources.validate(config)
    // Validation runs first, so an invalid config throws even when no sources are set.
    if (config.sources.isEmpty()) return@supervisorScope emptyList<OutdoorReading>()
    val tasks = buildList {
        (config.sources intersect SignalWeather.keys)
            .takeIf(Set<*>::isNotEmpty)
            ?.let { weatherKeys ->
                add(async {
                    weatherReadings(
                        weatherKeys = weatherKeys,
                        config = config,
                        now = now
                    )
                })
            }
        // Sources outside this list and the weather keys get no task; these results follow the
        // weather block.
        listOf(
            "environment.alerts",
            "environment.tides",
            "environment.earthquakes"
        ).filter(config.sources::contains).forEach { key ->
            add(async {
                guardedSourceReadings(
                    key = key,
                    config = config,
                    now = now
                )
            })
        }
    }
    tasks.awaitAll().flatten()
}
