/*
 * Keeps the settings of an SSH target: the name of an SSH config and the path of a remote
 * temporary directory, both saved and restored through getState and loadState. Each lookup finds
 * the SSH config by its stored name in the project's SshConfigManager and derives credentials from
 * it. generateTemporaryFilesRoot uses those credentials to open a connection builder, creates a
 * Unix temporary directory on the server and stores its path. Both fields are volatile, so writes
 * made on one thread are seen by reads on others.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.Platform
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ssh.connectionBuilder
import java.io.IOException

class SshTargetEnvironmentConfiguration : TargetEnvironmentConfiguration(SshTargetType.TYPE_ID),
                                          PersistentStateComponent<SshTargetEnvironmentConfiguration.MyState> {
  @Volatile
  private var serverName = ""

  @Volatile
  var temporaryFilesRoot = ""

  @Throws(IOException::class)
  fun generateTemporaryFilesRoot(project: Project, indicator: ProgressIndicator) {
    // If no config matches, or the indicator is canceled before or after the directory is created,
    // the elvis returns early and temporaryFilesRoot keeps its old value.
    temporaryFilesRoot = findRemoteCredentials(project)
      ?.let { it.connectionBuilder(project) }
      ?.takeUnless { indicator.isCanceled }
      ?.let { it.createRemoteTemporaryDirectory(Platform.UNIX, prefix = "intellij-target.") }
      ?.takeUnless { indicator.isCanceled }
    ?: return
  }

  fun setSshConfig(sshConfig: SshConfig?) {
    serverName = sshConfig?.name ?: ""
  }

  fun findSshConfig(project: Project): SshConfig? = SshConfigManager.getInstance(project).findConfigByName(serverName)

  /**
   * Returns null when no SSH config has the stored name.
   */
  fun findRemoteCredentials(project: Project): RemoteCredentials? = findSshConfig(project)?.copyToCredentials()

  override fun getState() = MyState().also {
    it.serverName = serverName
    it.temporaryFilesRoot = temporaryFilesRoot
  }

  override fun loadState(state: MyState) {
    // Null values in saved state become empty strings, so the fields never hold null.
    serverName  = state.serverName ?: ""
    temporaryFilesRoot = state.temporaryFilesRoot ?: ""
  }

  class MyState : BaseState() {
    var serverName: String? by string()
    var temporaryFilesRoot: String? by string()
  }
}
