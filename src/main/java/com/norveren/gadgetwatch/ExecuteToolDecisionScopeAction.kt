/*
 * Suspends until the deferred completes, returning its string or rethrowing its exception.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class ExecuteToolDecisionScopeAction(private val deferred: CompletableDeferred<String>) {
    suspend operator fun invoke(scope: CoroutineScope): String =
        deferred.await()
}
