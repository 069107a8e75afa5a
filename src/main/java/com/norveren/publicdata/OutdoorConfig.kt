package com.norveren.publicdata

import kotlinx.serialization.Serializable

/**
 * The saved Outside brief selection: a place, the source keys, a NOAA station id for tides and
 * the earthquake search radius.
 */
@Serializable
data class OutdoorConfig(
    val place: SignalPlace? = null,
    val sources: Set<String> = emptySet(),
    val tideStation: String = "",
    val radiusKm: Int = 100,
)
