/*
 * Fields start in declaration order, so the server is listening and knows its port before
 * sshConfig is built and registered with the project's SshConfigManager. createTarget and
 * connectionBuilder give each test a fresh target bound to that one configuration.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.ssh.ConnectionBuilder
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.connectionBuilder
import com.intellij.ssh.config.unified.SshConfigManager
import testsupport.LoopbackSshServer
import java.io.File

/**
 * One loopback SSH server for this package's tests, known to the host as an SSH configuration.
 */
object SshTestTarget {
  /**
   * Port 0 lets the server pick a free port, which is read back through server.port.
   */
  val server = LoopbackSshServer(0, "tester", "secret")

  val project = ProjectImpl(File(".").absoluteFile, false)

  val sshConfig: SshConfig = newSshConfig(server.port).also { SshConfigManager.getInstance(project).addConfig(it) }

  fun newSshConfig(port: Int) = SshConfig().apply {
    setHost("127.0.0.1")
    setPort(port)
    setUsername("tester")
    setPassword("secret")
  }

  fun createTarget(): SshTargetEnvironmentConfiguration =
    SshTargetType().createDefaultConfig().apply { setSshConfig(sshConfig) }

  /**
   * The !! fails at once if the target's credentials cannot be found.
   */
  fun connectionBuilder(): ConnectionBuilder = createTarget().findRemoteCredentials(project)!!.connectionBuilder(project)
}
