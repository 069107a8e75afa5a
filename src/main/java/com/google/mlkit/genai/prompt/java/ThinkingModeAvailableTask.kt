/*
 * Answers whether the fetched model offers thinking mode, completing the future with
 * isThinkingModeAvailable or failing it with the thrown exception.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

internal class ThinkingModeAvailableTask(
  private val completer: CallbackToFutureAdapter.Completer<Any?>,
  private val modelHolder: zzal,
) {
  suspend fun run() {
    try {
      val model = zzal.zza(modelHolder)
      completer.set(model.isThinkingModeAvailable())
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
