/*
 * Runs one outgoing block with its epoch, rethrowing cancellation but silently swallowing any
 * other exception.
 */
package com.norveren.gadgetwatch

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun CoroutineScope.runOutgoingJob(station: Station, epoch: Long, block: suspend (Long) -> Unit) {
    try {
        block(epoch)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
    } finally {
        // Runs whether the block finished, failed or was cancelled, so the current job never stays
        // listed in station.outgoing.
        station.outgoing.remove(coroutineContext[Job])
    }
}
