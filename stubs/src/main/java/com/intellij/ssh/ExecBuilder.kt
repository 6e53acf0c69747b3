// Stand-in for the IDE host's SSH library: starts one command on the remote host over a JSch exec channel.
package com.intellij.ssh

import com.intellij.ssh.process.SshExecProcess
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSchException

class ExecBuilder internal constructor(private val connectionBuilder: ConnectionBuilder, private val command: String) {
  /**
   * @param timeout seconds to wait for the connection, 0 for no limit
   * @param pty whether the command gets a terminal
   */
  fun execute(timeout: Int = 0, pty: Boolean = false): SshExecProcess {
    val session = connectionBuilder.openSession(timeout)
    try {
      val channel = session.openChannel("exec") as ChannelExec
      channel.setCommand(command)
      channel.setPty(pty)
      return SshExecProcess(session, channel, timeout * 1000)
    }
    catch (e: JSchException) {
      session.disconnect()
      throw SshException("Failed to run `$command` on ${connectionBuilder.host}: ${e.message}", e)
    }
  }
}
