/*
 * Runs the model's download inside a coroutine and reports its result through a future completer.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.common.DownloadCallback
import kotlinx.coroutines.CoroutineScope

internal class zzzl(
  private val model: zzzy,
  private val completer: CallbackToFutureAdapter.Completer<Nothing?>,
  private val callback: DownloadCallback
) : suspend (CoroutineScope) -> Unit {
  // Passes every download status to the callback, then completes the future
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      val downloadStatusFlow = model.download()
      // collect suspends until the flow ends, and zzzk receives each emitted value.
      downloadStatusFlow.collect(collector = zzzk(callback))
      completer.set(null)
    } catch (e: Exception) {
      // A failure while starting or collecting the download rejects the future.
      completer.setException(e)
    }
  }
}
