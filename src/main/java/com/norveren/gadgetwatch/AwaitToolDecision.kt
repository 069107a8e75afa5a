package com.norveren.gadgetwatch

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the decision is completed and returns it. */
internal suspend fun awaitToolDecision(decision: CompletableDeferred<String>): String = decision.await()
