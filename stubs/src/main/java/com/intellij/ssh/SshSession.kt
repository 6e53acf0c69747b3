// Stand-in for the IDE host's SSH library: an open SSH session, which keeps port tunnels in both
// directions through JSch's port forwarding until it is closed. Local ends bind to 127.0.0.1.
package com.intellij.ssh

import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

class SshSession internal constructor(private val session: Session) : AutoCloseable {
  /** Forwards a new local port to the host and port as the remote host sees them; returns the local port. */
  fun addLocalTunnelWithRandomLocalPort(remoteHost: String, remotePort: Int): Int =
    wrap { session.setPortForwardingL("127.0.0.1", 0, remoteHost, remotePort) }

  /** Forwards a new port on the remote host to the host and port as this machine sees them; returns the remote port. */
  fun addRemoteTunnelWithRandomRemotePort(localHost: String, localPort: Int): Int {
    // JSch wakes the thread that waits for the server's answer with an interrupt, which can come after
    // the answer was already seen; a thread of its own takes it, so the caller's thread stays clean.
    val port = CompletableFuture<Int>()
    Thread({
      try {
        port.complete(session.setPortForwardingR("localhost:0:$localHost:$localPort"))
      }
      catch (e: Throwable) {
        port.completeExceptionally(e)
      }
    }, "SSH remote tunnel request").start()
    try {
      return port.get()
    }
    catch (e: ExecutionException) {
      throw SshException("Port forwarding failed on ${session.host}: ${e.cause?.message}", e.cause)
    }
  }

  fun removeLocalTunnel(localPort: Int) {
    wrap { session.delPortForwardingL("127.0.0.1", localPort) }
  }

  fun removeRemoteTunnel(remotePort: Int) {
    wrap { session.delPortForwardingR(remotePort) }
  }

  /** Ends the session, and with it its tunnels. */
  override fun close() {
    session.disconnect()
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
