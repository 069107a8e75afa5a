/*
 * Serializable record tying a tool and its revision to a decision, per profile and connection.
 */
package com.norveren.gadgetwatch

import kotlinx.serialization.Serializable

@Serializable
data class ToolGrant(
    val profileId: String,
    val connectionId: String,
    val tool: String,
    val revision: String,
    val decision: String,
)
