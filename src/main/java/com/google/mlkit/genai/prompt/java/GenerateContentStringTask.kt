/*
 * Runs one text generation on the model fetched through zzal.zza and hands its result, or any
 * exception, to the completer.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

internal class GenerateContentStringTask(
  private val completer: CallbackToFutureAdapter.Completer<Any?>,
  private val modelHolder: zzal,
  private val prompt: String,
) {
  suspend fun run() {
    try {
      val model = zzal.zza(modelHolder)
      completer.set(model.generateContent(prompt))
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
