/*
 * Coroutine body that returns whatever the model's countTokens gives for the stored request, typed
 * as Any? so callers must cast.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest
import kotlinx.coroutines.CoroutineScope

internal class zzzh(
  private val model: zzzy,
  private val request: GenerateContentRequest
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? = model.countTokens(request)
}
