// Stand-in for the IDE host: a command line for a run target, whose parts may resolve only once
// the environment is prepared (such as the target path of an upload).
package com.intellij.execution.target

import com.intellij.execution.target.value.TargetValue
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.onComplete

class TargetedCommandLine(private val parameters: List<TargetValue<String>>) {
  /** Resolves with the target values of all parts, in order, once each has resolved. */
  fun collectCommands(): Promise<List<String>> {
    val result = AsyncPromise<List<String>>()
    val values = arrayOfNulls<String>(parameters.size)
    if (parameters.isEmpty()) result.setResult(emptyList())
    var left = parameters.size
    parameters.forEachIndexed { index, parameter ->
      parameter.targetValue.onComplete { value, error ->
        synchronized(values) {
          if (error != null) {
            result.setError(error)
          }
          else {
            values[index] = value
            if (--left == 0) result.setResult(values.map { it!! })
          }
        }
      }
    }
    return result
  }
}
