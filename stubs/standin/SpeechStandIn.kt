// Stand-in: (the watch helper fills this: what it stands in for, in one line)
package standin

internal fun StandIn.speechRoutes() {
}
