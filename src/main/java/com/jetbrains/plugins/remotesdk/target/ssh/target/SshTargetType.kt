/*
 * Registers the SSH target type under the id "ssh/sftp". It supplies the display name, icon,
 * default configuration, settings UI and environment factory for that type.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.icons.AllIcons.Debugger
import com.intellij.openapi.project.Project
import javax.swing.Icon

class SshTargetType : TargetEnvironmentType<SshTargetEnvironmentConfiguration>(TYPE_ID) {
  /**
   * The configuration serves as its own serializer because it implements PersistentStateComponent.
   */
  override fun createSerializer(config: SshTargetEnvironmentConfiguration): SshTargetEnvironmentConfiguration {
    return config
  }

  override val icon: Icon = Debugger.Console

  override val displayName: String = "SSH"

  override fun createDefaultConfig() = SshTargetEnvironmentConfiguration()

  override fun createConfigurable(project: Project, config: SshTargetEnvironmentConfiguration): SshTargetConfigurable = SshTargetConfigurable(project, config)

  override fun createEnvironmentFactory(project: Project,
                                        config: SshTargetEnvironmentConfiguration): SshEnvironmentFactory = SshEnvironmentFactory(project, config)

  companion object {
    // JvmStatic lets Java callers read TYPE_ID as a static member.
    // SshTargetEnvironmentConfiguration passes the same id to its superclass.
    @JvmStatic
    val TYPE_ID: String = "ssh/sftp"
  }
}
