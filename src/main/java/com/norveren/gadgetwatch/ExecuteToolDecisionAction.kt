/*
 * Suspends until another party completes the deferred, then returns that string.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.CompletableDeferred

internal class ExecuteToolDecisionAction(private val deferred: CompletableDeferred<String>) {
    suspend operator fun invoke(): String =
        deferred.await()
}
