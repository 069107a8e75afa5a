/*
 * Reacts to the configured watch closing by retiring outgoing work and releasing pending stop
 * waits.
 */
package com.norveren.gadgetwatch

internal suspend fun Station.onWatchClosed(watch: String) {
    if (watch != saved.config.watchId) return
    retireOutgoing()
    // Completing this receipt ends any playOnPhone wait for this watch's stop confirmation.
    audioStopReceipt?.let { (stopped, done) -> if (stopped.watch == watch) done.complete(Unit) }
    if (active?.wire.orEmpty().isNotEmpty()) cancelNow("Watch app closed. Request stopped.")
}
