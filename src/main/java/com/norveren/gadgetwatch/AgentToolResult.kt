/*
 * Holds one tool call's output text, matched to its call by callId; isError defaults to false.
 */
package com.norveren.gadgetwatch

data class AgentToolResult(
    val callId: String,
    val name: String,
    val text: String,
    val isError: Boolean = false
)
