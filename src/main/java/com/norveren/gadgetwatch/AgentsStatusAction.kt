/*
 * Repeats the handshake with the configured watch, then sends a status packet if the active
 * request belongs to this host and watch; the packet says whether a tool approval is pending.
 */
package com.norveren.gadgetwatch

internal class AgentsStatusAction(private val station: Station) {
  public suspend operator fun invoke() {
    station.handshake(station.saved.config.watchId)
    val prefix: String = "${station.state.value.host}|${station.saved.config.watchId}|"
    // For example, prefix "h|w|" and wire "h|w|7" give rid 7; a wire for another host or watch, or
    // a non-numeric tail, gives null, and nothing is sent.
    val rid: Int? = station.active?.wire?.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)?.toIntOrNull()
    if (rid != null) {
      station.send(station.saved.config.watchId, station.packet(10001u to rid, 10009u to (if (station.state.value.toolApproval != null) "agent-wait" else "working"), 10004u to (if (station.state.value.toolApproval != null) "Tool approval needed. Up opens Approvals, or review on phone." else "Continuing request…")))
    }
  }
}
