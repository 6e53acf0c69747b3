/*
 * Settings page where the user picks, by name, one of the project's SSH configurations for the
 * target. createComponent fills the combo box with the names SshConfigManager knows at that
 * moment. reset selects the name the target uses now, and isModified compares the two names. apply
 * looks the selected name up again and stores the config it finds on the target.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The SSH target's settings: which of the IDE's SSH configurations the target connects with.
 */
class SshTargetConfigurable(private val project: Project, private val config: SshTargetEnvironmentConfiguration) : Configurable {
  private val sshConfigComboBox = JComboBox<String>()

  override fun getDisplayName(): String = SshTargetType().displayName

  override fun createComponent(): JComponent {
    // The model is rebuilt on each call, so configurations added since the last call are listed.
    sshConfigComboBox.model = DefaultComboBoxModel(SshConfigManager.getInstance(project).configs.map { it.name }.toTypedArray())
    return JPanel(BorderLayout(8, 0)).apply {
      border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
      add(JLabel(RemoteSdkBundle.message("ssh.target.configurable.label.ssh.configuration")), BorderLayout.WEST)
      add(sshConfigComboBox, BorderLayout.CENTER)
    }
  }

  /**
   * When the target has no config, its name is null, so an empty selection counts as unmodified.
   */
  override fun isModified(): Boolean = sshConfigComboBox.selectedItem != config.findSshConfig(project)?.name

  override fun apply() {
    config.setSshConfig(SshConfigManager.getInstance(project).findConfigByName(sshConfigComboBox.selectedItem as String?))
  }

  override fun reset() {
    sshConfigComboBox.selectedItem = config.findSshConfig(project)?.name
  }
}
