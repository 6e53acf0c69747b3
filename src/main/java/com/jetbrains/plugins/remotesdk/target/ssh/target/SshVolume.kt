/*
 * Models an upload volume on an SSH target. Each TargetValue from createUpload reports the local
 * path as given. Its target value resolves only after both the connection builder and upload root
 * promises resolve, and then to the result of uploadToServer run on the application executor.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.Platform
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.value.TargetValue
import com.intellij.ssh.ConnectionBuilder
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

internal class SshVolume(private val request: SshRemoteEnvironmentRequest,
                         private val connectionBuilderPromise: Promise<ConnectionBuilder>,
                         private val uploadRootPromise: Promise<String>) : TargetEnvironmentRequest.Volume {
  /**
   * Derived from this object's identity hash, so the id is tied to this instance only.
   */
  override val volumeId: String
    get() = System.identityHashCode(this).toString()
  override val platform: Platform
    get() = request.targetPlatform.platform

  override fun createUpload(localPath: String): TargetValue<String> {
    return object : TargetValue<String> {
      override val localValue: Promise<String>
        get() = Promises.resolvedPromise(localPath)

      /**
       * Lazy caching means one upload per TargetValue, however often targetValue is read, and the
       * upload starts on the first read.
       */
      private val resolvedTargetValue: Promise<String> by lazy {
        connectionBuilderPromise
          .thenAsync(com.intellij.util.Function { connectionBuilder ->
            uploadRootPromise
              .thenAsync(com.intellij.util.Function { uploadRoot ->
                val promise = AsyncPromise<String>()
                AppExecutorUtil.getAppExecutorService().execute {
                  // Any Throwable rejects the promise, and return@execute skips setResult so the
                  // promise is not completed twice.
                  val targetValue = try {
                    uploadToServer(connectionBuilder,
                                   request.targetPlatform.platform,
                                   uploadRoot,
                                   localPath)
                  }
                  catch (e: Throwable) {
                    promise.setError(e)
                    return@execute
                  }
                  promise.setResult(targetValue)
                }
                promise
              })
          })
      }
      override val targetValue: Promise<String>
        get() = resolvedTargetValue
    }
  }
}
