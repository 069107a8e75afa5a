/*
 * Suspends for ninety seconds, then completes the receipt so any coroutine awaiting it resumes.
 */
package com.norveren.gadgetwatch

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

private class StopReceiptTimer(
    private val receipt: CompletableDeferred<Unit>
) {
    suspend fun run() {
        delay(90_000)
        receipt.complete(Unit)
    }
}
