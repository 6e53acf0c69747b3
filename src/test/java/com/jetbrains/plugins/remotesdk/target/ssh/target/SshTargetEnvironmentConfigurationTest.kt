/*
 * Checks how an SSH target configuration makes its temporary files root on the remote side, and
 * how its state survives a save and a load. Generation runs mktemp through the target's SSH
 * configuration and stores the new folder. A cancelled indicator or a missing configuration leaves
 * the old value in place.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.openapi.progress.EmptyProgressIndicator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class SshTargetEnvironmentConfigurationTest {
  @Test
  fun `temporary files root is a new folder made by mktemp on the target`() {
    val config = SshTestTarget.createTarget()
    // The loopback server shares this machine's disk, so the created folder can be checked with
    // File.
    config.generateTemporaryFilesRoot(SshTestTarget.project, EmptyProgressIndicator())
    val root = File(config.temporaryFilesRoot)
    assertTrue(root.isDirectory && root.isAbsolute && root.name.startsWith("intellij-target."), config.temporaryFilesRoot)
    // mktemp really creates the folder, so the test removes it.
    root.delete()
  }

  @Test
  fun `a cancelled run or a missing SSH configuration keeps the old root`() {
    val config = SshTestTarget.createTarget()
    config.temporaryFilesRoot = "/old"
    config.generateTemporaryFilesRoot(SshTestTarget.project, EmptyProgressIndicator().apply { cancel() })
    assertEquals("/old", config.temporaryFilesRoot)
    // With no SSH configuration, the second call has nothing to connect to.
    config.setSshConfig(null)
    config.generateTemporaryFilesRoot(SshTestTarget.project, EmptyProgressIndicator())
    assertEquals("/old", config.temporaryFilesRoot)
  }

  @Test
  fun `state loads back, and null fields read as empty`() {
    val config = SshTestTarget.createTarget().apply { temporaryFilesRoot = "/tmp/root" }
    // A fresh default config loads the saved state through the type's serializer.
    val loaded = SshTargetType().let { type -> type.createDefaultConfig().also { type.createSerializer(it).loadState(config.state) } }
    assertEquals("/tmp/root", loaded.temporaryFilesRoot)
    assertEquals(SshTestTarget.sshConfig.name, loaded.findSshConfig(SshTestTarget.project)?.name)

    // An empty MyState leaves its fields null, and they read back as empty strings.
    loaded.loadState(SshTargetEnvironmentConfiguration.MyState())
    assertEquals("", loaded.temporaryFilesRoot)
    assertEquals("", loaded.state.serverName)
  }
}
