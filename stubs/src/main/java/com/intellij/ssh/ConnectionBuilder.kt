// Stand-in for the IDE host's SSH library: connects to one remote host with the given credentials,
// handing on to JSch. Each call opens its own JSch session; the host key is accepted as it comes.
package com.intellij.ssh

import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.channels.SftpChannel
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session

class ConnectionBuilder(private val credentials: RemoteCredentials) {
  val host: String
    get() = credentials.host

  /** An open session, for tunnels. */
  fun connect(): SshSession = SshSession(openSession())

  /** An SFTP channel on its own session; closing it ends both. */
  fun openFailSafeSftpChannel(): SftpChannel {
    val session = openSession()
    try {
      val channel = session.openChannel("sftp") as ChannelSftp
      channel.connect()
      return SftpChannel(session, channel)
    }
    catch (e: JSchException) {
      session.disconnect()
      throw SshException("Failed to open SFTP channel to $host: ${e.message}", e)
    }
  }

  /** Runs one command, given as a shell line, on the remote host. */
  fun execBuilder(command: String): ExecBuilder = ExecBuilder(this, command)

  internal fun openSession(timeoutSeconds: Int = 0): Session {
    try {
      val jsch = JSch()
      if (credentials.authType == AuthType.KEY_PAIR) jsch.addIdentity(credentials.privateKeyFile, credentials.passphrase)
      val session = jsch.getSession(credentials.userName, credentials.host, credentials.port)
      if (credentials.authType == AuthType.PASSWORD) session.setPassword(credentials.password ?: "")
      session.setConfig("StrictHostKeyChecking", "no")
      session.setDaemonThread(true)
      session.connect(timeoutSeconds * 1000)
      return session
    }
    catch (e: JSchException) {
      throw SshException("Failed to connect to ${credentials.userName}@$host:${credentials.port}: ${e.message}", e)
    }
  }
}
