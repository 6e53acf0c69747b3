package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.Platform
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ssh.ConnectionBuilder
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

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
