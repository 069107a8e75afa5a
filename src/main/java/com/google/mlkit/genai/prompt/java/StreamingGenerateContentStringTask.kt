/*
 * Streams a generation for a plain prompt: the StreamingCallback is passed to generateContent, and
 * its return value completes the future once that call returns.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.common.StreamingCallback

internal class StreamingGenerateContentStringTask(
  private val completer: CallbackToFutureAdapter.Completer<Any?>,
  private val modelHolder: zzal,
  private val prompt: String,
  private val callback: StreamingCallback,
) {
  suspend fun run() {
    try {
      val model = zzal.zza(modelHolder)
      completer.set(model.generateContent(prompt, callback))
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
