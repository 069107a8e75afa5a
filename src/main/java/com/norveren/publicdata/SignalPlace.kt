/*
 * Holds a named point by latitude and longitude, serializable through kotlinx.serialization.
 */
package com.norveren.publicdata

import kotlinx.serialization.Serializable

@Serializable
data class SignalPlace(
    val name: String,
    val latitude: Double,
    val longitude: Double,
)
