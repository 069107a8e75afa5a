package com.norveren.publicdata

import kotlinx.serialization.Serializable

enum class OutdoorStatus { AVAILABLE, EMPTY, STALE, UNAVAILABLE, UNSUPPORTED }

enum class OutdoorBasis { MODEL_FORECAST, OFFICIAL_ALERT, OFFICIAL_PREDICTION, OFFICIAL_REPORT }

/** One named figure of a reading; validAt is the time it applies to, in epoch milliseconds. */
@Serializable
data class OutdoorValue(
    val label: String,
    val value: String,
    val unit: String = "",
    val validAt: Long? = null,
)

/** One reading from a public source, with its times in epoch milliseconds. */
@Serializable
data class OutdoorReading(
    val sourceKey: String,
    val title: String,
    val place: String,
    val provider: String,
    val attributionUrl: String,
    val basis: OutdoorBasis,
    val status: OutdoorStatus,
    val fetchedAt: Long,
    val expiresAt: Long,
    val sourceAt: Long? = null,
    val validFrom: Long? = null,
    val validUntil: Long? = null,
    val messageExpiresAt: Long? = null,
    val values: List<OutdoorValue> = emptyList(),
)
