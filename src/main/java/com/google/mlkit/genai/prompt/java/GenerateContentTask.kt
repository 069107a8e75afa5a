/*
 * Generates content from a GenerateContentRequest on the model fetched through zzal.zza,
 * completing the future with the result.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.prompt.GenerateContentRequest

internal class GenerateContentTask(
  private val completer: CallbackToFutureAdapter.Completer<Any?>,
  private val modelHolder: zzal,
  private val request: GenerateContentRequest,
) {
  suspend fun run() {
    try {
      val model = zzal.zza(modelHolder)
      completer.set(model.generateContent(request))
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
