// Stand-in for the IDE host: a value known on this machine (local) and on the run target, each
// resolving when it can, such as a path before and after its upload.
package com.intellij.execution.target.value

import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

interface TargetValue<T> {
  val localValue: Promise<T>
  val targetValue: Promise<T>

  companion object {
    /** A value that is the same on both sides, known at once. */
    @JvmStatic
    fun <T> fixed(value: T): TargetValue<T> = object : TargetValue<T> {
      override val localValue: Promise<T> = resolvedPromise(value)
      override val targetValue: Promise<T> = resolvedPromise(value)
    }
  }
}
