/*
 * Describes one named prompt argument, optional and undescribed by default.
 */
package com.norveren.gadgetwatch

data class McpPromptArgument(
    val name: String,
    val description: String = "",
    val required: Boolean = false
)
