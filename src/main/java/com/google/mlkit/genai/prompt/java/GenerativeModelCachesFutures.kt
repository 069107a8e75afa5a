/*
 * Exposes the model's cache operations (create, delete, get, list) to Java callers as Guava
 * ListenableFutures. Each call launches a coroutine on a scope built from the model's executor and
 * hands it the future's completer. It also links cancelling the future to a canceller that holds
 * that coroutine's Job. All four methods share the scope, executor and caches object set at
 * construction.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.genai.prompt.CachedContext
import com.google.mlkit.genai.prompt.Caches
import com.google.mlkit.genai.prompt.CreateCachedContextRequest
import com.google.mlkit.genai.prompt.GenerativeModel
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/** Java friendly wrapper for Caches in GenerativeModel. */
class GenerativeModelCachesFutures(private val model: GenerativeModel) : CachesFutures() {
  private val caches: Caches
  private val coroutineScope: CoroutineScope
  private val executor: ExecutorService

  init {
    caches = model.caches
    // Coroutines run on a dispatcher backed by the executor from model.zzf(), so the cache work
    // happens on that executor and not on the caller's thread.
    coroutineScope = CoroutineScope(model.zzf().asCoroutineDispatcher())
    executor = model.zzf()
  }

  override fun create(request: CreateCachedContextRequest): ListenableFuture<CachedContext?> {
    // The returned string is only a debug tag used in the future's toString. The future settles
    // through the completer passed to the coroutine block.
    return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<CachedContext?> ->
      val job: Job = coroutineScope.launch(block = CreateContextCoroutine(completer, caches, request))
      // This is registered after launch so that the canceller holds the Job. It runs on executor
      // if the caller cancels the future.
      completer.addCancellationListener(CreateJobCanceller(job), executor)
      "create"
    }
  }

  override fun delete(name: String): ListenableFuture<Boolean?> {
    return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Boolean?> ->
      val job: Job = coroutineScope.launch(block = DeleteContextCoroutine(completer, caches, name))
      completer.addCancellationListener(DeleteJobCanceller(job), executor)
      "delete"
    }
  }

  override fun get(name: String): ListenableFuture<CachedContext?> {
    return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<CachedContext?> ->
      val job: Job = coroutineScope.launch(block = GetContextCoroutine(completer, caches, name))
      completer.addCancellationListener(GetJobCanceller(job), executor)
      "get"
    }
  }

  override fun list(): ListenableFuture<MutableList<CachedContext?>?> {
    return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<MutableList<CachedContext?>?> ->
      val job: Job = coroutineScope.launch(block = ListContextsCoroutine(completer, caches))
      // This follows the same pattern as create, with its own canceller type for the list job.
      completer.addCancellationListener(ListJobCanceller(job), executor)
      "list"
    }
  }
}
