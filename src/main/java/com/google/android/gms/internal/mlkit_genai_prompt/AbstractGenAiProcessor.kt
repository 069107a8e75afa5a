/*
 * Exposes the future-returning operations of GenAiFeatureClient as suspending functions, each
 * awaiting its internal future through the Guava coroutine bridge. The status check absorbs a
 * GenAiException into a fallback value, while the other calls rethrow failures to the caller.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log

import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback

import java.util.concurrent.ExecutorService

import kotlinx.coroutines.guava.await

internal abstract class AbstractGenAiProcessor
constructor(
    executor: ExecutorService?,
    featureId: Int,
    version: Int,
    logger: GenAiLogger,
) :
    // The version argument is not forwarded; the base class always receives -1.
    GenAiFeatureClient(
        executor,
        featureId,
        -1,
        logger,
    ) {
  open suspend fun checkFeatureStatus(): Int {
    return try {
      checkFeatureStatusInternal().await()
    } catch (e: GenAiException) {
      Log.w("GenAiProcessorKt", "checkFeatureStatus failed", e)
      // A GenAiException is logged as a warning and reported as status 0 rather than thrown.
      0
    }
  }

  // liveCallback is forwarded unchanged and may be null; the call suspends until the download
  // future completes.
  suspend fun download(liveCallback: DownloadCallback?) {
    downloadFeatureInternal(liveCallback).await()
  }

  suspend fun prepareInferenceEngine() {
    prepareInferenceEngineInternal().await()
  }

  suspend fun getTokenInfo(request: Any?): Any = getTokenInfoInternal(request).await()

  suspend fun getBaseModelName(): String = getBaseModelNameInternal().await()

  // Returns the future's result as-is, which may be null.
  suspend fun runInference(request: Any?, callback: StreamingCallback?): Any? =
      runInferenceInternal(request, callback).await()
}
