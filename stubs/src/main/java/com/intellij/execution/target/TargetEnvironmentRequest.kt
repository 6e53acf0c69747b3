// Stand-in for the IDE host: what a run asks of its target before the environment is prepared:
// folders to upload, folders to download from, and ports to reach in either direction. Each answer
// resolves once the environment is prepared.
package com.intellij.execution.target

import com.intellij.execution.Platform
import com.intellij.execution.target.value.TargetValue
import org.jetbrains.concurrency.Promise

interface TargetEnvironmentRequest {
  val targetPlatform: TargetPlatform

  /** A folder on the target to upload into: the given absolute path, or a new temporary folder for null. */
  fun createUploadRoot(remoteRootPath: String?): Volume

  /** A folder on the target to download from. */
  fun createDownloadRoot(remoteRootPath: String): DownloadableVolume

  /** Resolves with the local port that reaches the target port. */
  fun bindTargetPort(targetPort: Int): Promise<Int>

  /** Resolves with the host and port on the target that reach the local port. */
  fun bindLocalPort(localPort: Int): Promise<HostPort>

  interface Volume {
    val volumeId: String
    val platform: Platform

    /** The local path, and where it is on the target once uploaded. */
    fun createUpload(localPath: String): TargetValue<String>
  }

  interface DownloadableVolume : Volume {
    fun getRemoteRoot(): String

    /** The path on the target under the root, and where it is locally once downloaded. */
    fun createDownload(rootRelativePath: String): TargetValue<String>
  }
}
