/*
 * Suspends the caller until the given deferred completes, then returns.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitUtterance(done: CompletableDeferred<Unit>) = done.await()
