/*
 * Immutable resource record: uri, name, description defaulting to empty, and a template flag.
 */
package com.norveren.gadgetwatch

data class McpResourceInfo(
    val uri: String,
    val name: String,
    val description: String = "",
    val isTemplate: Boolean = false,
)
