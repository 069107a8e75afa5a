/*
 * Like the string streaming task but driven by a GenerateContentRequest; the callback goes to
 * generateContent and the returned value completes the future.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentRequest

internal class StreamingGenerateContentTask(
  private val completer: CallbackToFutureAdapter.Completer<Any?>,
  private val modelHolder: zzal,
  private val request: GenerateContentRequest,
  private val callback: StreamingCallback,
) {
  suspend fun run() {
    try {
      val model = zzal.zza(modelHolder)
      completer.set(model.generateContent(request, callback))
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
