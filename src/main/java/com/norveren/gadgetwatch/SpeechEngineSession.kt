/*
 * Tracks one speech engine's start-up with a generation counter, so that results from an older
 * start are ignored. begin increases the generation and replaces the initialized deferred.
 * complete or fail change the phase and settle the deferred only when passed the generation that
 * begin returned. close also increases the generation, which makes every pending result stale.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.CompletableDeferred

internal class SpeechEngineSession {
    private enum class Phase { IDLE, STARTING, READY, FAILED, CLOSED }

    private var phase = Phase.IDLE
    private var defaultEngine: String? = null
    var generation = 0L
        private set
    var initialized = CompletableDeferred<Unit>()
        private set
    val ready get() = phase == Phase.READY

    fun begin(): Long {
        check(phase != Phase.CLOSED)
        generation += 1
        // Cancelling the old deferred releases anyone still waiting on a superseded start.
        initialized.cancel()
        initialized = CompletableDeferred()
        phase = Phase.STARTING
        defaultEngine = null
        return generation
    }

    fun current(generation: Long) =
        generation == this.generation && phase != Phase.FAILED && phase != Phase.CLOSED

    fun starting(generation: Long) = current(generation) && phase == Phase.STARTING

    fun complete(generation: Long, defaultEngine: String?): Boolean {
        if (!starting(generation)) return false
        this.defaultEngine = defaultEngine
        phase = Phase.READY
        initialized.complete(Unit)
        return true
    }

    fun fail(generation: Long, error: Exception): Boolean {
        if (!current(generation)) return false
        phase = Phase.FAILED
        initialized.completeExceptionally(error)
        return true
    }

    /**
     * A restart is needed before any start, after a failure, or when a ready engine's recorded
     * default differs from the system default. A start in progress never needs one.
     */
    fun needsRestart(systemDefault: String?) =
        phase == Phase.IDLE || phase == Phase.FAILED || (ready && defaultEngine != systemDefault)

    fun close() {
        generation += 1
        phase = Phase.CLOSED
        initialized.cancel()
    }
}
