/*
 * Suspends until the given decision is completed, then returns its string value.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.awaitToolDecisionInScope(decision: CompletableDeferred<String>): String =
    decision.await()
