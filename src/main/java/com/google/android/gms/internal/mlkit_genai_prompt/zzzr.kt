/*
 * Coroutine body that yields a constant instead of querying the model it holds.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import kotlinx.coroutines.CoroutineScope

internal class zzzr(private val model: zzzy) : suspend (CoroutineScope) -> Int {
  // Always 8192, whatever the client
  override suspend fun invoke(scope: CoroutineScope): Int = 8192
}
