/*
 * Answers whether the fetched model supports a system prompt by completing the future with
 * isSystemPromptAvailable, or failing it on exception.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

internal class SystemPromptAvailableTask(
  private val completer: CallbackToFutureAdapter.Completer<Any?>,
  private val modelHolder: zzal,
) {
  suspend fun run() {
    try {
      val model = zzal.zza(modelHolder)
      completer.set(model.isSystemPromptAvailable())
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
