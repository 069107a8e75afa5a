/*
 * Describes a prompt by name, with a description and arguments that default to empty.
 */
package com.norveren.gadgetwatch

data class McpPromptInfo(
    val name: String,
    val description: String = "",
    val arguments: List<McpPromptArgument> = emptyList()
)
