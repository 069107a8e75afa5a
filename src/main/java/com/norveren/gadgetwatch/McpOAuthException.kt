package com.norveren.gadgetwatch

/**
 * Uniform exception thrown for OAuth setup or authorization failures, always
 * with the same generic message.
 */
class McpOAuthException : IllegalStateException("MCP OAuth setup or authorization failed.")
