@file:JvmName("RemoteCredentialsUtil")

// Stand-in for the IDE host's SSH library: the ways in from credentials and command lines.
package com.intellij.ssh

import com.intellij.execution.CommandLineUtil
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.process.SshExecProcess

@JvmOverloads
fun RemoteCredentials.connectionBuilder(project: Project? = null): ConnectionBuilder = ConnectionBuilder(this)

/** Runs the command line on the remote host, each part quoted for the remote shell. */
fun ConnectionBuilder.processBuilder(commandLine: GeneralCommandLine): SshProcessBuilder =
  SshProcessBuilder(execBuilder(commandLine.commandLineList.joinToString(" ") { CommandLineUtil.posixQuote(it) }))

class SshProcessBuilder internal constructor(private val execBuilder: ExecBuilder) {
  fun start(): SshExecProcess = execBuilder.execute()
}
