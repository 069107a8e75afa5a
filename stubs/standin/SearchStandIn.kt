// Stand-in: (the answers helper fills this: what it stands in for, in one line)
package standin

internal fun StandIn.searchRoutes() {
}
