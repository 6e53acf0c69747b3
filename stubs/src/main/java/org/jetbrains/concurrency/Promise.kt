// Stand-in for the IDE host: a value that resolves later (or fails), with steps chained on it.
package org.jetbrains.concurrency

import com.intellij.util.Function
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

interface Promise<T> {
  /** Runs the step with the value once resolved; the returned promise resolves with its result. */
  fun <R> then(done: Function<in T, out R>): Promise<R>

  /** Runs the step with the value once resolved; the returned promise follows the promise the step gives. */
  fun <R> thenAsync(done: Function<in T, Promise<R>>): Promise<R>

  /** Waits for the value: a failure comes as ExecutionException, a wait that runs out as TimeoutException. */
  @Throws(TimeoutException::class, ExecutionException::class)
  fun blockingGet(timeout: Int, timeUnit: TimeUnit): T?
}
