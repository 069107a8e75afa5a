// Stand-in: (the mcp helper fills this: what it stands in for, in one line)
package standin

internal fun StandIn.mcpRoutes() {
}
