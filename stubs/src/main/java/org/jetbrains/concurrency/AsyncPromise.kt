// Stand-in for the IDE host: a promise resolved or failed by whoever holds it, on a CompletableFuture.
package org.jetbrains.concurrency

import com.intellij.util.Function
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

open class AsyncPromise<T> : Promise<T> {
  internal val future = CompletableFuture<T>()

  fun setResult(result: T?) {
    future.complete(result)
  }

  fun setError(error: Throwable): Boolean = future.completeExceptionally(error)

  override fun <R> then(done: Function<in T, out R>): Promise<R> {
    val result = AsyncPromise<R>()
    onComplete { value, error ->
      if (error != null) result.setError(error)
      else runCatching { done.`fun`(value) }.onSuccess { result.setResult(it) }.onFailure { result.setError(it) }
    }
    return result
  }

  override fun <R> thenAsync(done: Function<in T, Promise<R>>): Promise<R> {
    val result = AsyncPromise<R>()
    onComplete { value, error ->
      if (error != null) result.setError(error)
      else runCatching { done.`fun`(value) }
        .onSuccess { next -> next.onComplete { nextValue, nextError -> if (nextError != null) result.setError(nextError) else result.setResult(nextValue) } }
        .onFailure { result.setError(it) }
    }
    return result
  }

  override fun blockingGet(timeout: Int, timeUnit: TimeUnit): T? = future.get(timeout.toLong(), timeUnit)
}

/** Calls the handler once the promise is resolved (with its value) or failed (with the cause). */
internal fun <T> Promise<T>.onComplete(handler: (T?, Throwable?) -> Unit) {
  (this as AsyncPromise<T>).future.whenComplete { value, error ->
    handler(value, (error as? java.util.concurrent.CompletionException)?.cause ?: error)
  }
}
