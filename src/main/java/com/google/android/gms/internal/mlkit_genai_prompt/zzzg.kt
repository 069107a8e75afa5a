package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter
import kotlinx.coroutines.CoroutineScope

internal class zzzg(
  private val zzb: zzzy,
  private val zzc: CallbackToFutureAdapter.Completer<Nothing?>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A failure in clearing fails the future rather than the coroutine; success completes it with
    // null.
    try {
      zzb.clearImplicitCaches()
      zzc.set(null)
    } catch (e: Exception) {
      zzc.setException(e)
    }
  }
}
