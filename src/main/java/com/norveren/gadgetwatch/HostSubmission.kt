/*
 * Serializable record linking a question to profile and host ids; taskId and taskState take their
 * defaults when omitted from the constructor or from decoded input.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

@Serializable
data class HostSubmission(
    val question: String,
    val profileId: String,
    val hostId: String,
    val taskId: String = "",
    val taskState: String = "unknown"
)
