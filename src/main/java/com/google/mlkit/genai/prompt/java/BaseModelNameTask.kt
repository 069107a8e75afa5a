/*
 * Resolves the completer's future with the base model name of the model fetched through zzal.zza.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

internal class BaseModelNameTask(
  private val completer: CallbackToFutureAdapter.Completer<Any?>,
  private val modelHolder: zzal,
) {
  suspend fun run() {
    try {
      val model = zzal.zza(modelHolder)
      completer.set(model.getBaseModelName())
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
