// Stand-in for the IDE host's SSH library: the ways in from credentials and command lines.
@file:JvmName("RemoteCredentialsUtil")

package com.intellij.ssh

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.process.SshExecProcess

@JvmOverloads
fun RemoteCredentials.connectionBuilder(project: Project? = null): ConnectionBuilder = ConnectionBuilder(this)

/** Runs the command line on the remote host, each part passed as it is (single-quoted for the remote shell). */
fun ConnectionBuilder.processBuilder(commandLine: GeneralCommandLine): SshProcessBuilder =
  SshProcessBuilder(execBuilder(commandLine.command.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }))

class SshProcessBuilder internal constructor(private val execBuilder: ExecBuilder) {
  fun start(): SshExecProcess = execBuilder.execute()
}
