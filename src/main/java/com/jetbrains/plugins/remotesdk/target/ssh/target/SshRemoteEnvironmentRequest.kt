package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.Platform
import com.intellij.execution.target.HostPort
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetPlatform
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ssh.ConnectionBuilder
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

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

internal fun uploadToServer(
  connectionBuilder: ConnectionBuilder,
  targetPlatform: Platform,
  finalRemoteRootPath: String,
  localPath: String
): String {
  // An absolute local path is mirrored under the remote root without its root component.
  val relativeRemotePath = Paths.get(localPath).toRelativeRemotePath(targetPlatform)
  connectionBuilder.openFailSafeSftpChannel().use { sftpChannel ->
    sftpChannel.uploadFileOrDir(File(localPath), finalRemoteRootPath, relativeRemotePath)
  }
  // Returns where the uploaded file or directory now lives remotely.
  return finalRemoteRootPath + targetPlatform.fileSeparator + relativeRemotePath
}

internal fun downloadFromServer(
  connectionBuilder: ConnectionBuilder,
  targetPlatform: Platform,
  finalRemoteRootPath: String,
  rootRelativePath: String
): String {
  // Each download gets a fresh temp directory, deleted on exit.
  val localPath = FileUtil.createTempDirectory("ssh-target-download", null, true).toPath()
  val targetPath = finalRemoteRootPath + targetPlatform.fileSeparator + rootRelativePath
  connectionBuilder.openFailSafeSftpChannel().use { sftpChannel ->
    sftpChannel.downloadFileOrDir(targetPath, localPath.resolve(FileUtil.toSystemDependentName(rootRelativePath)).toString())
    // A file or a directory yields the path it was downloaded to.
    return localPath.resolve(FileUtil.toSystemDependentName(rootRelativePath)).toString()
  }
}

/**
 * Example: "/home/u/a.txt" becomes "home/u/a.txt", because iterating a Path skips its root.
 */
private fun Path.toRelativeRemotePath(platform: Platform): String {
  return joinToString(platform.fileSeparator.toString())
}
