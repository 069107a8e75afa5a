/*
 * An IllegalStateException that keeps the MCP error code for callers and picks its message from a
 * fixed table by that code; any unlisted code, such as "x", gets the generic protocol-error
 * message.
 */
package com.norveren.gadgetwatch

class McpException(
    val code: String,
) : IllegalStateException(
    when (code) {
        "authorization" -> "MCP authorization required."
        "connection" -> "MCP connection failed; an action may have completed."
        "timeout" -> "MCP request timed out; an action may have completed."
        "unsupported" -> "MCP returned unsupported content."
        "policy" -> "MCP connection or tool is not permitted."
        "limit" -> "MCP response exceeds limits."
        "tool" -> "MCP tool reported an error."
        else -> "MCP protocol error."
    },
)
