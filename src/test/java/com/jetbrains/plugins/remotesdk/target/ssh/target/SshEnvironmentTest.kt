/*
 * Checks an SSH target environment end to end against the loopback server from SshTestTarget,
 * where the target and the local side share one machine and disk. The main test prepares an
 * environment from a request that carries an upload root, a download root and two port bindings.
 * It then uploads a folder, runs a shell command on it, downloads files and a folder, and reads a
 * line through each tunnel. After shutdown, both forwarded ports must close and the server must
 * have no sessions left. A second test expects preparation to fail when the target names an SSH
 * configuration the project does not know.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.value.TargetValue
import com.intellij.openapi.progress.EmptyProgressIndicator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class SshEnvironmentTest {
  @Test
  fun `prepared environment uploads, runs, downloads and tunnels both ways`(@TempDir local: Path, @TempDir remote: Path) {
    val localDir = Files.createDirectories(local.resolve("project"))
    Files.writeString(localDir.resolve("a.txt"), "alpha")
    Files.writeString(remote.resolve("result.txt"), "beta")
    Files.writeString(Files.createDirectories(remote.resolve("out")).resolve("sub.txt"), "gamma")
    val type = SshTargetType()
    // projectRootOnTarget is set to the remote temp folder, so an upload root with no target path
    // puts its files inside that folder, as checked below.
    val factory = type.createEnvironmentFactory(SshTestTarget.project, SshTestTarget.createTarget().apply { projectRootOnTarget = "$remote" })
    val request = factory.createRequest()
    val uploadRoot = request.createUploadRoot(null)
    // The download root's target side is the remote temp folder, so createDownload takes paths
    // relative to it.
    val downloadRoot = request.createDownloadRoot(remote.toString())
    lineServer("from the target").use { targetServer ->
      lineServer("from here").use { localServer ->
        val localPortPromise = request.bindTargetPort(targetServer.localPort)
        val targetPortPromise = request.bindLocalPort(localServer.localPort)
        val environment = factory.prepareRemoteEnvironment(request, EmptyProgressIndicator()) as SshEnvironment

        val upload = uploadRoot.createUpload(localDir.toString())
        val uploaded = upload.targetValue.get()
        // The uploaded path must start with the remote folder plus a slash and end with the full
        // local folder path.
        assertTrue(uploaded.startsWith("$remote/") && uploaded.endsWith(localDir.toString()), uploaded)
        assertEquals("alpha", Files.readString(Path.of(uploaded, "a.txt")))

        // sh is passed as $0, so the uploaded path arrives as $1; the script writes to both
        // streams and exits with 3 to show that stdout, stderr and the exit code come back
        // separately.
        val script = "cat \"$1/a.txt\"; echo oops >&2; exit 3"
        val process = environment.createProcess(
          TargetedCommandLine(listOf("sh", "-c", script, "sh").map { TargetValue.fixed(it) } + upload), EmptyProgressIndicator())
        assertEquals("alpha", process.inputStream.readAllBytes().decodeToString())
        assertEquals("oops\n", process.errorStream.readAllBytes().decodeToString())
        assertEquals(3, process.waitFor())

        val downloaded = Path.of(downloadRoot.createDownload("result.txt").localValue.get())
        assertEquals("beta", Files.readString(downloaded))
        // Although both sides share the disk, the download is a copy in another folder, not the
        // remote file itself.
        assertNotEquals(remote, downloaded.parent)
        assertEquals("gamma", Files.readString(Path.of(downloadRoot.createDownload("out/sub.txt").localValue.get())))
        // Downloading the folder out gives a local folder that holds sub.txt.
        assertEquals("gamma", Files.readString(Path.of(downloadRoot.createDownload("out").localValue.get(), "sub.txt")))

        val localPort = localPortPromise.get()
        val targetHostPort = targetPortPromise.get()
        assertEquals("from the target", readLine(localPort))
        assertEquals("localhost", targetHostPort.host)
        assertEquals("from here", readLine(targetHostPort.port))

        // Both tunnel ports must stop accepting within 50 tries of 100 ms, about 5 seconds.
        // Sessions may close later, so their count is polled on the same budget before asserting
        // zero.
        environment.shutdown()
        assertClosedSoon(localPort)
        assertClosedSoon(targetHostPort.port)
        repeat(50) { if (SshTestTarget.server.sessionCount > 0) Thread.sleep(100) }
        assertEquals(0, SshTestTarget.server.sessionCount)
      }
    }
  }

  @Test
  fun `preparing without the SSH configuration fails`() {
    // newSshConfig(1) is never added to SshConfigManager, so the target points at a configuration
    // the project cannot find; the error names the target by its displayName.
    val config = SshTargetType().createDefaultConfig().apply {
      displayName = "gone"
      setSshConfig(SshTestTarget.newSshConfig(1))
    }
    val factory = SshTargetType().createEnvironmentFactory(SshTestTarget.project, config)
    val error = assertThrows(IllegalStateException::class.java) {
      factory.prepareRemoteEnvironment(factory.createRequest(), EmptyProgressIndicator())
    }
    assertEquals("No SSH configuration for gone", error.message)
  }

  /**
   * Waits up to 30 seconds for a promise; the !! turns a null result into a NullPointerException,
   * so a missing value fails the test.
   */
  private fun <T> org.jetbrains.concurrency.Promise<T>.get(): T = blockingGet(30, TimeUnit.SECONDS)!!

  private fun lineServer(line: String): ServerSocket {
    val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    Thread {
      while (!server.isClosed) {
        // Each accepted connection gets the line and is closed. runCatching swallows the exception
        // that accept throws once the socket is closed, and the loop then ends; the daemon flag
        // keeps the thread from holding the JVM open.
        runCatching { server.accept().use { it.getOutputStream().write("$line\n".toByteArray()) } }
      }
    }.apply { isDaemon = true }.start()
    return server
  }

  private fun readLine(port: Int): String? = Socket("127.0.0.1", port).use {
    // A 10 second read timeout keeps a silent tunnel from hanging the test.
    it.soTimeout = 10000
    it.getInputStream().bufferedReader().readLine()
  }

  private fun assertClosedSoon(port: Int) {
    repeat(50) {
      try {
        readLine(port)
      }
      catch (e: ConnectException) {
        return
      }
      catch (e: IOException) {
        // still listening while the tunnel is taken down
      }
      Thread.sleep(100)
    }
    throw AssertionError("port $port still listens")
  }
}
