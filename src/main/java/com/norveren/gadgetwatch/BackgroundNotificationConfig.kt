/*
 * Immutable, serializable background notification settings: push endpoint credentials, per-key
 * cursor and status maps, muted profiles and quiet-hour minutes.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input missing any field.
 */
@Serializable
data class BackgroundNotificationConfig(
    val enabled: Boolean = false,
    val distributor: String = "",
    val vapid: String = "",
    val endpoint: String = "",
    val publicKey: String = "",
    val auth: String = "",
    val cursors: Map<String, Long> = emptyMap(),
    val registered: Map<String, String> = emptyMap(),
    val syncStatus: Map<String, String> = emptyMap(),
    val pushStatus: Map<String, String> = emptyMap(),
    val mutedProfiles: Set<String> = emptySet(),
    val quietStartMinute: Int = -1,
    val quietEndMinute: Int = -1
)
