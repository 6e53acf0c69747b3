// Stand-in for the IDE host's SSH library: an open SSH session, which keeps port tunnels in both
// directions through JSch's port forwarding. Local ends bind to 127.0.0.1.
package com.intellij.ssh

import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session

class SshSession internal constructor(private val session: Session) {
  /** Forwards a new local port to the host and port as the remote host sees them; returns the local port. */
  fun addLocalTunnelWithRandomLocalPort(remoteHost: String, remotePort: Int): Int =
    wrap { session.setPortForwardingL("127.0.0.1", 0, remoteHost, remotePort) }

  /** Forwards a new port on the remote host to the host and port as this machine sees them; returns the remote port. */
  fun addRemoteTunnelWithRandomRemotePort(localHost: String, localPort: Int): Int =
    wrap { session.setPortForwardingR("localhost:0:$localHost:$localPort") }

  fun removeLocalTunnel(localPort: Int) {
    wrap { session.delPortForwardingL("127.0.0.1", localPort) }
  }

  fun removeRemoteTunnel(remotePort: Int) {
    wrap { session.delPortForwardingR(remotePort) }
  }

  private fun <T> wrap(action: () -> T): T {
    try {
      return action()
    }
    catch (e: JSchException) {
      throw SshException("Port forwarding failed on ${session.host}: ${e.message}", e)
    }
  }
}
