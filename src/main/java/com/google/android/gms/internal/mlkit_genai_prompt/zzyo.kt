/*
 * Runs block on a zzym wrapping the channel inside a job launched in parentScope, and reports any
 * failure as DownloadFailed before closing the channel with it. The call then suspends until the
 * channel closes, passing zzyl(job) as the close callback.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

suspend fun zzyo(
    scope: ProducerScope<DownloadStatus>,
    parentScope: CoroutineScope,
    block: suspend zzym.() -> Unit
) {
    val wrapper = zzym(scope)
    val job = parentScope.launch {
        try {
            wrapper.block()
        } catch (e: GenAiException) {
            scope.trySend(DownloadStatus.DownloadFailed(e))
            scope.close(e)
        } catch (e: Throwable) {
            // Other throwables are wrapped with error code 0 and the message "Unknown error" when
            // they have none.
            val wrapped = GenAiException(e.message ?: "Unknown error", e, 0)
            scope.trySend(DownloadStatus.DownloadFailed(wrapped))
            scope.close(wrapped)
        }
    }
    scope.awaitClose(zzyl(job))
}
