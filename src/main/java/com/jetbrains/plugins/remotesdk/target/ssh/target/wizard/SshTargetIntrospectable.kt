/*
 * Probes a remote host over SSH by running short commands, echoing each command and its output
 * through the optional TextProvider and returning results as futures. The platform is decided
 * once, during construction, by running pwd and checking whether its output starts with '/'. That
 * pwd output is cached and reused for later pwd requests. On Unix hosts, scripts and variable
 * lookups run inside the user's login shell, whose path is read once from $SHELL. Commands run
 * synchronously on the calling thread, so returned futures are already completed, possibly
 * exceptionally.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard

import com.intellij.execution.Platform
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetPlatform
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.CharFilter
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ssh.ConnectionBuilder
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.plugins.remotesdk.RemoteSdkBundle
import org.jetbrains.annotations.Nls
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class SshTargetIntrospectable(private val connectionBuilder: ConnectionBuilder, private val textProvider: TextProvider? = null) : LanguageRuntimeType.Introspectable() {

  /**
   * A non-null pwd signals that the lateinit pwdProcessOutput has been assigned; the latter must
   * not be read before getPwd succeeds once.
   */
  private var pwd: String? = null
  private lateinit var pwdProcessOutput: ProcessOutput
  private var shell: String? = null
  /**
   * Initialised during construction, so creating the object already runs pwd over SSH; a failure
   * there becomes a failed future, not a thrown exception.
   */
  private val targetPlatform: CompletableFuture<TargetPlatform> =
    isUnixPlatform().thenApply { unix -> TargetPlatform(if (unix) Platform.UNIX else Platform.WINDOWS) }

  override fun getTargetPlatform(): CompletableFuture<TargetPlatform> {
    return targetPlatform
  }

  private fun getPwd(): CompletableFuture<ProcessOutput> {
    // A failed earlier attempt leaves pwd null, so the next call retries the command.
    if (pwd != null) return CompletableFuture.completedFuture(pwdProcessOutput)
    return try {
      pwdProcessOutput = executeCommand(listOf("pwd"), false)
      pwd = pwdProcessOutput.stdout
      CompletableFuture.completedFuture(pwdProcessOutput)
    }
    catch (t: Throwable) {
      CompletableFuture.failedFuture<ProcessOutput>(t)
    }
  }

  // A working directory starting with '/' means a Unix-like remote host
  private fun isUnixPlatform(): CompletableFuture<Boolean> {
    return getPwd().thenApply { processOutput -> processOutput.stdout.startsWith('/') }
  }

  private fun wrapCommandAsLoginShell(script: String): String {
    ensureShellInitialized()
    // Escape single quotes so the script stays inside the quoted argument
    val escapedScript = script.replace("'", "'\\''")
    return "$shell -l -c '${escapedScript}'"
  }

  private fun ensureShellInitialized() {
    if (shell != null) return
    // Runs unwrapped because wrapping needs this very value; trimming strips surrounding
    // whitespace such as line endings.
    shell = StringUtil.trim(executeCommand(listOf("echo", "\${SHELL}"), false).stdout, CharFilter.NOT_WHITESPACE_FILTER)
  }

  override fun promiseEnvironmentVariable(varName: String): CompletableFuture<String> {
    // On a non-Unix host the ${NAME} text is sent without the login shell wrapper.
    return isUnixPlatform().thenApply { unix ->
      executeCommand(listOf("echo", "\${${varName}}"), unix).stdout
    }
  }

  private fun executeCommand(command: List<String>, wrapCommand: Boolean): ProcessOutput {
    val joined = ParametersListUtil.join(command)
    // ParametersListUtil quotes the arguments first, then the login shell wrapper escapes the
    // whole string again.
    val cmd = if (wrapCommand) wrapCommandAsLoginShell(joined) else joined
    textProvider?.printlnSystemText("> $joined")
    try {
      val sshExecProcess = connectionBuilder.execBuilder(cmd).execute(pty = true)
      val timeoutMs = 10000L
      val exited = sshExecProcess.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
      // Kills the process whether or not it exited in time, so exitValue can be read even after a
      // timeout.
      sshExecProcess.destroyForcibly().waitFor()
      val stdout = StringUtil.trimEnd(sshExecProcess.inputStream.bufferedReader().readText(), '\n')
      val stderr = StringUtil.trimEnd(sshExecProcess.errorStream.bufferedReader().readText(), '\n')
      if (stdout.isNotEmpty()) textProvider?.printlnText(stdout)
      if (stderr.isNotEmpty()) textProvider?.printlnError(stderr)
      LOG.debug("Command output: $stdout")
      val exitValue = sshExecProcess.exitValue()
      textProvider?.printlnSystemText(
        RemoteSdkBundle.message("sst.target.introspectable.message.command.finished.with.exit.code.0", exitValue))
      if (exited) {
        LOG.info("Execution for '$cmd' exited normally with code ${sshExecProcess.exitValue()}")
        return ProcessOutput(stdout, stderr, exitValue, false, false)
      }
      else {
        textProvider?.printlnError(RemoteSdkBundle.message("sst.target.introspectable.message.execution.was.killed.due.to.timeout"))
        LOG.warn("Execution for '$cmd' was killed due to timeout of $timeoutMs ms")
        // A timeout returns any partial output with the timeout flag set instead of throwing.
        return ProcessOutput(stdout, stderr, exitValue, true, false)
      }
    }
    catch (e: Exception) {
      LOG.warn("Failed to execute '$cmd'", e)
      textProvider?.printlnError(RemoteSdkBundle.message("sst.target.introspectable.message.failed.to.execute.command"))
      // Rethrown so the caller's future fails; getPwd turns it into a failed future.
      throw e
    }
  }

  override fun promiseExecuteScript(script: MutableList<String>): CompletableFuture<ProcessOutput> {
    // Only the exact one-element pwd script uses the cache; any other script runs again each time.
    if (listOf("pwd") == script) {
      return getPwd().thenApply { processOutput -> processOutput }
    }
    return isUnixPlatform().thenApply { unix -> executeCommand(script, unix) }
  }

  interface TextProvider {
    fun printlnText(@Nls text: String)

    fun printlnSystemText(@Nls text: String)

    fun printlnError(@Nls text: String)
  }

  companion object {
    val LOG = Logger.getInstance(SshTargetIntrospectable::class.java)
  }
}
