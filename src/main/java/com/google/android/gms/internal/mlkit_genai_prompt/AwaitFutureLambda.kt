package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.guava.await

/** Suspending block that awaits the given future and returns its result. */
internal fun awaitFuture(future: ListenableFuture<*>): suspend CoroutineScope.() -> Any? = {
  future.await()
}
