package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.target.HostPort
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetPlatform
import com.intellij.ssh.ConnectionBuilder
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Collects what a run asks of the SSH target. SshEnvironment resolves every promise here while it is
 * being constructed.
 */
class SshRemoteEnvironmentRequest(override val targetPlatform: TargetPlatform) : TargetEnvironmentRequest {
  val connectionBuilderPromise = AsyncPromise<ConnectionBuilder>()

  // Requested remote root (null for a new temporary directory) to the directory created for it.
  val uploadRootPromises = LinkedHashMap<String?, AsyncPromise<String>>()

  // Target port to the local port that reaches it.
  val portPromises = LinkedHashMap<Int, AsyncPromise<Int>>()

  // Local port to the host and port on the target that reach it.
  val localPortPromises = LinkedHashMap<Int, AsyncPromise<HostPort>>()

  override fun createUploadRoot(remoteRootPath: String?): TargetEnvironmentRequest.Volume =
    SshVolume(this, connectionBuilderPromise, uploadRootPromises.getOrPut(remoteRootPath) { AsyncPromise() })

  // The root is also requested as an upload root, so the environment creates it on the target.
  override fun createDownloadRoot(remoteRootPath: String): TargetEnvironmentRequest.DownloadableVolume =
    SshDownloadableVolume(connectionBuilderPromise, remoteRootPath, createUploadRoot(remoteRootPath) as SshVolume)

  override fun bindTargetPort(targetPort: Int): Promise<Int> = portPromises.getOrPut(targetPort) { AsyncPromise() }

  override fun bindLocalPort(localPort: Int): Promise<HostPort> = localPortPromises.getOrPut(localPort) { AsyncPromise() }
}
