// Stand-in for the IDE host: promises that are resolved from the start.
package org.jetbrains.concurrency

object Promises {
  @JvmStatic
  fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().also { it.setResult(value) }
}

fun <T> resolvedPromise(value: T): Promise<T> = Promises.resolvedPromise(value)
