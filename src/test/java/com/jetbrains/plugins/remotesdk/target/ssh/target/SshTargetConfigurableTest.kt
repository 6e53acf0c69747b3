/*
 * Checks the SSH target's settings screen. reset shows the target's current SSH configuration in
 * the screen's single combo box, and picking another one marks the screen as modified. apply then
 * stores the pick in the target.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.ssh.config.unified.SshConfigManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Container
import javax.swing.JComboBox

class SshTargetConfigurableTest {
  @Test
  fun `the screen shows the target's SSH configuration and applies the pick`() {
    // A second configuration is registered with the project so the combo box has another entry to
    // pick.
    val other = SshTestTarget.newSshConfig(2).also { SshConfigManager.getInstance(SshTestTarget.project).addConfig(it) }
    val config = SshTestTarget.createTarget()
    val configurable = SshTargetType().createConfigurable(SshTestTarget.project, config)
    val comboBox = (configurable.createComponent() as Container).components.filterIsInstance<JComboBox<*>>().single()
    configurable.reset()
    assertEquals(SshTestTarget.sshConfig.name, comboBox.selectedItem)
    assertFalse(configurable.isModified)

    comboBox.selectedItem = other.name
    assertTrue(configurable.isModified)
    configurable.apply()
    assertEquals(other.name, config.findSshConfig(SshTestTarget.project)?.name)
  }
}
