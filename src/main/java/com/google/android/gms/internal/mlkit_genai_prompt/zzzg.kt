/*
 * Clears the model's implicit caches inside a coroutine and settles a future with the outcome,
 * resolving it with null on success.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter
import kotlinx.coroutines.CoroutineScope

internal class zzzg(
  private val model: zzzy,
  private val completer: CallbackToFutureAdapter.Completer<Nothing?>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      model.clearImplicitCaches()
      completer.set(null)
    } catch (e: Exception) {
      // Exceptions go to the future rather than escaping the coroutine.
      completer.setException(e)
    }
  }
}
