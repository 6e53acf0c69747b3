/*
 * Opens an SSH connection for a filled-in request and fulfils what it asked for. Construction
 * publishes the connection builder, creates each requested remote root, and opens a tunnel for
 * each bound port, resolving the matching promises. Processes then run through the same builder,
 * and shutdown removes the tunnels before closing the connection.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.target.HostPort
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ssh.ConnectionBuilder
import com.intellij.ssh.processBuilder
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

private val LOG = logger<SshEnvironment>()

class SshEnvironment(
  targetConfiguration: SshTargetEnvironmentConfiguration,
  private val request: SshRemoteEnvironmentRequest,
  private val connectionBuilder: ConnectionBuilder
) : TargetEnvironment(request) {

  // This initializer runs before the init block, so the tunnels opened there can use the
  // connection.
  private val connection = connectionBuilder.connect()

  init {
    // Download values wait on this promise before they fetch anything.
    request.connectionBuilderPromise.setResult(connectionBuilder)
    request.uploadRootPromises.forEach { (requestedRemoteRootPath, remoteRootPromise) ->
      remoteRootPromise.setResult(
        connectionBuilder.createRemoteDirectory(
          remotePlatform.platform, targetConfiguration, requestedRemoteRootPath
        )
      )
    }
    for ((targetPort, localPortPromise) in request.portPromises) {
      // The local port, picked at random, resolves the promise bound to this target port.
      localPortPromise.setResult(
        connection.addLocalTunnelWithRandomLocalPort("localhost", targetPort)
      )
    }

    for ((localPort, targetPortPromise) in request.localPortPromises) {
      // The target side gets a random port leading back to localPort, which is reported as
      // localhost with that port.
      val port = connection.addRemoteTunnelWithRandomRemotePort("localhost", localPort)
      targetPortPromise.setResult(HostPort("localhost", port))
    }
  }

  override fun getRemotePlatform(): TargetPlatform {
    return request.targetPlatform
  }

  override fun createProcess(commandLine: TargetedCommandLine, progress: ProgressIndicator): Process {
    val commands = try {
      // Waits up to one minute for the command parts, and a timeout becomes an ExecutionException.
      commandLine.collectCommands().blockingGet(1, TimeUnit.MINUTES)!!
    } catch (err: TimeoutException) {
      throw ExecutionException("Failed to create SSH process due to timeout", err)
    }
    val generalCommandLine = GeneralCommandLine(commands)
    // The process starts through the connection builder rather than the tunnel connection.
    return connectionBuilder.processBuilder(generalCommandLine).start()
  }

  // Each tunnel is removed only after its port promise resolves; a removal failure is only logged,
  // so the other tunnels are still removed. Then the connection opened for them is closed.
  fun shutdown() {
    for ((_, localPortPromise) in request.portPromises) {
      localPortPromise.then { port ->
        try {
          connection.removeLocalTunnel(port)
        }
        catch (err: Throwable) {
          LOG.info(err)
        }
      }
    }

    for ((_, targetPortPromise) in request.localPortPromises) {
      targetPortPromise.then {
        try {
          connection.removeRemoteTunnel(it.port)
        }
        catch (err: Throwable) {
          LOG.info(err)
        }
      }
    }
    connection.close()
  }
}
