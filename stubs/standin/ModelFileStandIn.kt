// Stand-in: (the local helper fills this: what it stands in for, in one line)
package standin

internal fun StandIn.modelFileRoutes() {
}
