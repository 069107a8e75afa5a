package com.norveren.gadgetwatch

/** Discovery catalog of tools, resources and prompts. */
data class McpCatalog(
    val tools: List<McpTool>,
    val resources: List<McpResourceInfo> = emptyList(),
    val prompts: List<McpPromptInfo> = emptyList()
)
