/*
 * Builds SSH session keys and session configs from stored remote credentials. The overloaded entry
 * point wraps the credentials in a platform password provider and hands off to the main builder.
 * That builder picks up a readable known_hosts file and a private key for key-pair auth. For
 * OpenSSH auth it also loads the OpenSSH client config and the agent connector. User and port come
 * from the credentials first, and fall back to that config only when missing.
 */
@file:JvmName("SshConnectionServiceUtil")

package com.jetbrains.plugins.remotesdk.transport

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.remote.AuthType
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.SessionConfig
import com.intellij.ssh.Ssh
import com.intellij.ssh.SshBackendLibrary
import com.intellij.ssh.SshConnectionService
import com.intellij.ssh.SshConnectionUtil
import com.intellij.ssh.SshSessionKey
import com.intellij.ssh.config.OpenSSHClientConfig
import com.intellij.ssh.config.OpenSSHConfigService
import com.intellij.ssh.interaction.PlatformSshPasswordProvider
import com.intellij.ssh.interaction.SshPasswordProvider
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmOverloads
import org.apache.commons.vfs2.provider.sftp.SftpClientFactory

fun remoteCredentialsToSessionKey(data: RemoteCredentials): SshSessionKey {
  // A null user name becomes an empty string in the key, while host and port are passed through
  // unchanged.
  return SshSessionKey(data.userName ?: "", data.host, data.port)
}

@JvmOverloads
fun remoteCredentialsToSessionConfig(data: RemoteCredentials,
                                     timeout: Long = 0,
                                     timeUnit: TimeUnit = TimeUnit.SECONDS,
                                     project: Project?,
                                     progressIndicator: ProgressIndicator? = null): SessionConfig {

  // Password prompts go through a PlatformSshPasswordProvider built from the same credentials.
  return remoteCredentialsToSessionConfig(data, timeout, timeUnit,
                                          PlatformSshPasswordProvider(data))
}

fun remoteCredentialsToSessionConfig(data: RemoteCredentials,
                                     timeout: Long,
                                     timeUnit: TimeUnit,
                                     sshPasswordProvider: SshPasswordProvider?): SessionConfig {
  var knownHostsFile: File? = null
  val sshDir = SftpClientFactory.findSshDir()
  val knownHostsFileCandidate = File(sshDir, "known_hosts")
  // A missing or unreadable known_hosts file leaves knownHostsFile null rather than failing.
  if (knownHostsFileCandidate.isFile && knownHostsFileCandidate.canRead()) {
    knownHostsFile = knownHostsFileCandidate
  }

  val privateKeys = mutableSetOf<Path>()
  // Only key-pair auth contributes a private key path; other auth types leave the set empty.
  if (data.authType == AuthType.KEY_PAIR) {
    privateKeys.add(Paths.get(data.privateKeyFile))
  }

  // Only OpenSSH auth loads the client config, so other auth types have no fallback for user or
  // port.
  val openSSHConfig = if (data.authType == AuthType.OPEN_SSH) {
    OpenSSHConfigService.getInstance().config
  } else {
    null
  }

  // The backend is fetched once, so the transport config and the session config both use the same
  // library.
  val sshBackendLibrary = SshBackendLibrary.get()

  return SessionConfig(
    user = computeUserName(data, openSSHConfig),
    host = data.host,
    port = computePort(data, openSSHConfig),
    transportConfig = Ssh.createSessionConfig(sshBackendLibrary),
    timeoutMillis = SshConnectionUtil.toTimeoutInMillis(timeout, timeUnit),
    sshPasswordProvider = sshPasswordProvider,
    knownHostsFile = knownHostsFile,
    privateKeyPaths = privateKeys,
    agentProxyConnectorFactory = when (data.authType) {
      AuthType.OPEN_SSH -> SshConnectionService.getInstance().agentProxyConnectorFactory
      else -> null
    },
    sshBackendLibrary = sshBackendLibrary,
    openSshClientConfig = openSSHConfig
  )
}

/**
 * The credential's user wins. Without it, the OpenSSH config entry for the host is used, and
 * without either an IllegalStateException is thrown.
 */
private fun computeUserName(data: RemoteCredentials, openSSHConfig: OpenSSHClientConfig?): String {
  return data.userName ?: run {
    if (openSSHConfig == null) throw IllegalStateException("User is not specified in connection settings")
    openSSHConfig.getConfig(data.host).user
    ?: throw IllegalStateException("User is neither specified in connection settings nor in OpenSSH client config")
  }
}

/**
 * A port of -1 means unset. For example, 22 is used as is, while -1 with an OpenSSH entry giving
 * 2222 resolves to 2222, and -1 on both sides throws.
 */
private fun computePort(data: RemoteCredentials, openSSHConfig: OpenSSHClientConfig?): Int {
  return data.port.takeIf { it != -1 }
         ?: run {
           if (openSSHConfig == null) throw IllegalStateException("Port is not specified in connection settings")
           openSSHConfig.getConfig(data.host).port.takeIf { it != -1 }
           ?: throw IllegalStateException("Port is neither specified in connection settings nor in OpenSSH client config")
         }
}
