/*
 * Runs as a WorkManager coroutine job that reaches the shared Station through the application
 * object, so it relies on GadgetApplication having created it; every outcome except success and
 * outside cancellation becomes a retry.
 */
package com.norveren.gadgetwatch

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

// Waits for the station to load, then runs a background reconcile and
// reports success/failure to WorkManager so retries reflect actual outcomes.
class BackgroundReconcileWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as? GadgetApplication ?: return Result.failure()
        return try {
            withTimeout(120_000) {
                app.station.state.first { it.loaded }
                if (app.station.agents.reconcileBackground(true)) {
                    Result.success()
                } else {
                    Result.retry()
                }
            }
        } catch (_: TimeoutCancellationException) {
            Result.retry()
        } catch (e: CancellationException) {
            // Caught after the timeout case because TimeoutCancellationException is itself a
            // CancellationException; any other cancellation is rethrown so WorkManager can stop
            // the job.
            throw e
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
