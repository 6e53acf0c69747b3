/*
 * Makes sure a working directory exists on a remote machine over SSH and returns its path. With an
 * explicit path, an SFTP channel creates that path and any missing parents, or fails if a
 * non-directory is already there. Without a path, the remote shell runs mkdir and then mktemp to
 * make a fresh directory. Each remote command gets a 10-second wait; on timeout or a non-zero
 * exit, stderr is logged and an exception thrown.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.CommandLineUtil.posixQuote
import com.intellij.execution.Platform
import com.intellij.openapi.diagnostic.logger
import com.intellij.ssh.ConnectionBuilder
import com.intellij.ssh.channels.SftpChannel
import com.intellij.util.PathUtilRt
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import org.jetbrains.annotations.ApiStatus
import java.util.LinkedList
import java.util.concurrent.TimeUnit

private val LOG = logger<SshEnvironment>()

/**
 * @param remoteRootPath Absolute path on a file system of the remote machine.
 *   Trailing separators will be removed.
 */
fun ConnectionBuilder.createRemoteDirectory(targetPlatform: Platform,
                                            configuration: SshTargetEnvironmentConfiguration,
                                            remoteRootPath: String?): String {
  // The checks use the path as given, but the returned value has trailing separators trimmed, so
  // "/opt/app//" comes back as "/opt/app".
  if (remoteRootPath != null) {
    return openFailSafeSftpChannel().use { sftpChannel ->
      val file = sftpChannel.file(remoteRootPath)
      if (!file.exists()) {
        createTargetDirIfNotExists(remoteRootPath, sftpChannel)
      }
      else if (!file.isDir) {
        error(RemoteSdkBundle.message("error.message.remote.file.0.exists.and.isn.t.a.directory", remoteRootPath))
      }
      remoteRootPath.trimEnd(targetPlatform.fileSeparator)
    }
  }
  else {
    // The configured project root may be null, and then mktemp places the directory under the
    // remote TMPDIR or /tmp.
    return createRemoteTemporaryDirectory(targetPlatform,
                                          configuration.projectRootOnTarget)
  }
}

fun ConnectionBuilder.createRemoteTemporaryDirectory(targetPlatform: Platform,
                                                     directory: String? = null,
                                                     prefix: String = ""): String {
  return when (targetPlatform) {
    Platform.UNIX -> {
      // absolute remote path or null
      val preparedDirectory: String? = if (!directory.isNullOrEmpty()) {
        // Relative paths are rejected with IllegalArgumentException before anything runs on the
        // remote side.
        require(directory.startsWith("/")) { RemoteSdkBundle.message("error.message.relative.paths.aren.t.supported.tried.0", directory) }
        val dir = directory.trimEnd('/')
        // mkdir -p creates missing parents and also succeeds when the directory already exists.
        // The process is killed if it has not finished within 10 seconds.
        execBuilder("mkdir -p ${posixQuote(dir)}").execute(10).apply {
          if (!waitFor(10, TimeUnit.SECONDS)) {
            destroyForcibly()
          }
        }
        dir
      }
      else {
        null
      }
      tryMktemp(preparedDirectory, prefix)
    }
    Platform.WINDOWS -> {
      TODO("creation of temporary directory on remote Windows over SSH is not implemented")
    }
  }
}

private fun ConnectionBuilder.tryMktemp(preparedDirectory: String?,
                                        prefix: String): String {
  // For prefix "py" and no directory, the template is "${TMPDIR:-/tmp}/pyXXXXXXXXXX". Otherwise it
  // is "<dir>/pyXXXXXXXXXX", and mktemp replaces the trailing X's. The variable stays outside the
  // quotes, so the remote shell expands it.
  val path = (preparedDirectory?.let {
    posixQuote("$it/")
  } ?: "\"\${TMPDIR:-/tmp}\"/") + posixQuote(prefix + "XXXXXXXXXX")
  val command = "mktemp -d $path"
  return execBuilder(command).execute(10).let { process ->
    val result = process.inputStream.bufferedReader().readText()
    // stdout is read to the end before waiting. A false result from waitFor becomes a null exit
    // code, which leads to the kill-and-throw path.
    val errorCode = process.takeIf { it.waitFor(10, TimeUnit.SECONDS) }?.exitValue()
    errorCode ?: killAndReportError(process, command)
    // Here the exit code is known to be non-null, so only a real non-zero exit reaches
    // reportError.
    if (errorCode != 0) {
      reportError(process, command, errorCode)
    }
    // mktemp prints the path followed by a newline, and trim removes it.
    result.trim()
  }
}

private fun killAndReportError(process: Process, info: String): Nothing {
  process.destroyForcibly().also {
    process.waitFor(1, TimeUnit.SECONDS)
  }

  // Only characters that are ready right now are read, so a killed process's stream cannot block
  // this call.
  val availableStderr = process.errorStream.reader().let { reader ->
    generateSequence { if (reader.ready()) reader.read() else null }.joinToString("") {
      it.toChar().toString()
    }
  }
  LOG.warn("Process `${info}` timed out. Available stderr:\n$availableStderr")
  error("Process `${info}` timed out")
}

private fun reportError(process: Process, info: String, errorCode: Int): Nothing {
  val stderr = process.errorStream.bufferedReader().readText()
  val errorMessage = buildString {
    append("Process `${info}` exited with code $errorCode.\n")
    if (!stderr.isBlank()) append("Available stderr:\n$stderr")
  }
  LOG.warn(errorMessage)
  error(errorMessage)
}

@ApiStatus.Internal
fun createTargetDirIfNotExists(targetPath: String, sftpChannel: SftpChannel) {
  var dirToCreate: String = targetPath
  val dirsToCreate = LinkedList<String>()
  // This builds a stack from the path and each of its ancestors, stopping when getParentPath
  // returns an empty string.
  while (dirToCreate.isNotEmpty()) {
    dirsToCreate.push(dirToCreate)
    dirToCreate = PathUtilRt.getParentPath(dirToCreate)
  }
  // pop takes the shallowest path first, so each parent is created before its child.
  while (dirsToCreate.isNotEmpty()) {
    val file = sftpChannel.file(dirsToCreate.pop())
    if (!file.exists()) {
      file.mkdir()
    }
  }
}
