package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest
import kotlinx.coroutines.CoroutineScope

internal class zzzh(
  private val zzb: zzzy,
  private val zzc: GenerateContentRequest
) : suspend (CoroutineScope) -> Any? {
  /**
   * The token count is returned untyped to fit this function type.
   */
  override suspend fun invoke(scope: CoroutineScope): Any? = zzb.countTokens(zzc)
}
