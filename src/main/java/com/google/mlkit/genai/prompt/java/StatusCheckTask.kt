/*
 * Reports the model's status through the completer: the checkStatus result on success, or the
 * thrown exception on failure.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

internal class StatusCheckTask(
  private val completer: CallbackToFutureAdapter.Completer<Any?>,
  private val modelHolder: zzal,
) {
  suspend fun run() {
    try {
      val model = zzal.zza(modelHolder)
      completer.set(model.checkStatus())
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
