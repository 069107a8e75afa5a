package com.norveren.publicdata

/** The Outside brief's sources, grouped by the public service that serves them, and the check of a saved selection. */
object SignalOutdoorSources {
    val all = listOf(
        SignalSource("environment.current", "Current weather", "Open-Meteo"),
        SignalSource("environment.hourly", "Hourly forecast", "Open-Meteo"),
        SignalSource("environment.daily", "Daily forecast", "Open-Meteo"),
        SignalSource("environment.alerts", "Weather alerts", "National Weather Service"),
        SignalSource("environment.tides", "Tide predictions", "NOAA CO-OPS"),
        SignalSource("environment.earthquakes", "Earthquakes", "USGS"),
    )

    /** Throws IllegalArgumentException for a missing or out-of-range place, an unknown source, a malformed station or radius. */
    fun validate(config: OutdoorConfig) {
        val place = requireNotNull(config.place)
        require(place.name.isNotBlank() && place.latitude in -90.0..90.0 && place.longitude in -180.0..180.0)
        require(config.sources.all { key -> all.any { it.key == key } })
        require(config.tideStation.isEmpty() || config.tideStation.matches(Regex("[0-9]{7}")))
        require(config.radiusKm in 10..500)
    }
}
