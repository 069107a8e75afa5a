/*
 * A function reference bound to a zzyd receiver, so its suspending downloadFeatures can be passed
 * around as a one-argument suspend function.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import kotlin.jvm.internal.FunctionReferenceImpl

internal class zzzj(boundReceiver: Any?) :
  FunctionReferenceImpl(2, boundReceiver, zzyd::class.java, "downloadFeatures", "downloadFeatures(Lcom/google/mlkit/genai/common/DownloadCallback;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
  suspend (DownloadCallback) -> Any? {
  override suspend fun invoke(callback: DownloadCallback): Any? {
    // The cast throws ClassCastException unless the bound receiver is a zzyd.
    val downloader = receiver as zzyd
    return downloader.downloadFeatures(callback)
  }
}
