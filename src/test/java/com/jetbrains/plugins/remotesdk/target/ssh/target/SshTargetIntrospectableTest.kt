/*
 * Checks SshTargetIntrospectable against the loopback server. It finds the platform by running
 * pwd, runs variable lookups and scripts through the user's login shell, and reports each command,
 * its output, its errors and its exit code to a TextProvider. The recording provider below keeps
 * every line it is given, tagged by kind, so tests can compare the exact sequence. The first test
 * expects "> pwd" to be reported once, even though pwd is asked for twice.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.Platform
import com.intellij.remote.RemoteCredentialsHolder
import com.intellij.ssh.connectionBuilder
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshTargetIntrospectable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class SshTargetIntrospectableTest {
  /**
   * Lines given to the provider, prefixed with text, system or error by the method that received
   * them.
   */
  private val heard = mutableListOf<String>()

  private val textProvider = object : SshTargetIntrospectable.TextProvider {
    override fun printlnText(text: String) {
      heard += "text: $text"
    }

    override fun printlnSystemText(text: String) {
      heard += "system: $text"
    }

    override fun printlnError(text: String) {
      heard += "error: $text"
    }
  }

  @Test
  fun `platform from pwd, variables and scripts through the login shell, pwd asked once`() {
    val introspectable = SshTargetIntrospectable(SshTestTarget.connectionBuilder(), textProvider)
    assertEquals(Platform.UNIX, introspectable.targetPlatform.get(30, TimeUnit.SECONDS).platform)
    // $0 names the shell that runs the command: the login shell, not the server's /bin/sh
    val loginShell = System.getenv("SHELL")
    assertEquals(loginShell, introspectable.promiseEnvironmentVariable("0").get(30, TimeUnit.SECONDS))
    assertEquals(loginShell, introspectable.promiseExecuteScript(mutableListOf("echo", "\${0}")).get(30, TimeUnit.SECONDS).stdout)
    // File(".").absoluteFile ends in "/.", so its parent is this process's working folder, where
    // the loopback server's shell starts.
    assertEquals(File(".").absoluteFile.parent, introspectable.promiseExecuteScript(mutableListOf("pwd")).get(30, TimeUnit.SECONDS).stdout)
    assertEquals(1, heard.count { it == "system: > pwd" }, heard.toString())
  }

  @Test
  fun `the text provider hears the command, its output, errors and exit code`() {
    val introspectable = SshTargetIntrospectable(SshTestTarget.connectionBuilder(), textProvider)
    // The platform request is awaited and the log cleared, so only the script's lines remain. As
    // the expected list shows, the script is preceded by an echo of SHELL that looks up the login
    // shell.
    introspectable.targetPlatform.get(30, TimeUnit.SECONDS)
    heard.clear()
    val output = introspectable.promiseExecuteScript(mutableListOf("sh", "-c", "echo out; echo err >&2; exit 3")).get(30, TimeUnit.SECONDS)
    assertEquals(3, output.exitCode)
    // An argument with spaces is shown in quotes, stdout lines arrive as text and stderr lines as
    // error, and each command ends with its exit code.
    assertEquals(listOf("system: > echo \${SHELL}", "text: ${System.getenv("SHELL")}", "system: Command finished with exit code 0",
                        "system: > sh -c \"echo out; echo err >&2; exit 3\"", "text: out", "error: err",
                        "system: Command finished with exit code 3"), heard)
  }

  @Test
  fun `a failed connection fails the platform and is reported`() {
    val credentials = RemoteCredentialsHolder().apply {
      copyFrom(SshTestTarget.sshConfig.copyToCredentials())
      // A wrong password makes the connection fail.
      password = "wrong"
    }
    val introspectable = SshTargetIntrospectable(credentials.connectionBuilder(), textProvider)
    assertThrows(ExecutionException::class.java) { introspectable.targetPlatform.get(30, TimeUnit.SECONDS) }
    // The failure surfaces as an ExecutionException from get, and the provider hears only the
    // attempted pwd and a general error line.
    assertEquals(listOf("system: > pwd", "error: Failed to execute command"), heard)
  }
}
