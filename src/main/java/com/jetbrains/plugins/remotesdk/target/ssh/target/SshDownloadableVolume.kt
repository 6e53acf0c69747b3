/*
 * Lets a run fetch files back from a remote root over SSH. Each download value reports its target
 * path at once. Its local value waits for the connection builder promise, then copies the file or
 * directory into a local temporary directory on the app executor pool, and resolves with that
 * local path.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.value.TargetValue
import com.intellij.ssh.ConnectionBuilder
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

/**
 * Volume members such as platform come from the wrapped SshVolume, while the remote root is the
 * path given here.
 */
internal class SshDownloadableVolume(
  private val connectionBuilderPromise: Promise<ConnectionBuilder>,
  private val finalRemoteRootPath: String,
  volume: SshVolume
) : TargetEnvironmentRequest.DownloadableVolume,
    TargetEnvironmentRequest.Volume by volume {

  private val remoteFileSeparator: Char = platform.fileSeparator

  override fun getRemoteRoot(): String {
    return finalRemoteRootPath
  }

  override fun createDownload(rootRelativePath: String): TargetValue<String> {
    return object : TargetValue<String> {
      /**
       * For example, root /tmp/out with relative path logs/a.txt and separator / gives
       * /tmp/out/logs/a.txt.
       */
      private val targetPath = finalRemoteRootPath + remoteFileSeparator + rootRelativePath

      // The download starts only once the local value is first requested and the connection is available.
      private val resolvedLocalValue by lazy {
        connectionBuilderPromise.thenAsync { connectionBuilder ->
          AsyncPromise<String>().also { promise ->
            AppExecutorUtil.getAppExecutorService().execute {
              // The copy runs off the calling thread, and any throwable rejects the promise
              // instead of escaping the executor task.
              runCatching {
                downloadFromServer(connectionBuilder, platform, finalRemoteRootPath, rootRelativePath)
              }.onSuccess {
                promise.setResult(it)
              }.onFailure {
                promise.setError(it)
              }
            }
          }
        }
      }

      override val targetValue: Promise<String> get() {
        return resolvedPromise(targetPath)
      }

      override val localValue: Promise<String> get() {
        return resolvedLocalValue
      }
    }
  }
}
