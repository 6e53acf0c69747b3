/*
 * Checks the helpers that make folders on the target over SSH. createRemoteDirectory makes missing
 * parents and refuses a path that is a plain file, and createTargetDirIfNotExists does the same
 * over an SFTP channel. createRemoteTemporaryDirectory runs mktemp under an absolute parent.
 */
package com.jetbrains.plugins.remotesdk.target.ssh.target

import com.intellij.execution.Platform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SshTargetUtilTest {
  /**
   * One builder serves every test, and each test works in its own temp folder.
   */
  private val connectionBuilder = SshTestTarget.connectionBuilder()

  @Test
  fun `missing parent folders are made, and the trailing separator is trimmed`(@TempDir dir: Path) {
    val target = dir.resolve("a/b/c")
    // The trailing slash is dropped from the returned path, so <dir>/a/b/c/ comes back as
    // <dir>/a/b/c.
    assertEquals(target.toString(), connectionBuilder.createRemoteDirectory(Platform.UNIX, SshTestTarget.createTarget(), "$target/"))
    assertTrue(Files.isDirectory(target))

    val other = dir.resolve("x/y")
    // use closes the channel when the call returns.
    connectionBuilder.openFailSafeSftpChannel().use { createTargetDirIfNotExists(other.toString(), it) }
    assertTrue(Files.isDirectory(other))
  }

  @Test
  fun `an existing plain file is no directory`(@TempDir dir: Path) {
    val file = Files.writeString(dir.resolve("file"), "x").toString()
    val error = assertThrows(IllegalStateException::class.java) {
      connectionBuilder.createRemoteDirectory(Platform.UNIX, SshTestTarget.createTarget(), file)
    }
    assertEquals("Remote file $file exists and isn't a directory", error.message)
  }

  @Test
  fun `temporary folders need an absolute parent that mktemp can use`(@TempDir dir: Path) {
    val relative = assertThrows(IllegalArgumentException::class.java) {
      // A relative parent is refused before anything runs on the target.
      connectionBuilder.createRemoteTemporaryDirectory(Platform.UNIX, "relative/dir")
    }
    assertEquals("Relative paths aren't supported, tried: relative/dir", relative.message)

    // A parent below a plain file makes mktemp fail with exit code 1. The message quotes the
    // command, with ten X's after the prefix p., and then the captured stderr.
    val underFile = Files.writeString(dir.resolve("file"), "x").resolve("sub").toString()
    val failed = assertThrows(IllegalStateException::class.java) {
      connectionBuilder.createRemoteTemporaryDirectory(Platform.UNIX, underFile, "p.")
    }
    assertTrue(failed.message!!.startsWith("Process `mktemp -d $underFile/p.XXXXXXXXXX` exited with code 1.\nAvailable stderr:\n") &&
               failed.message!!.contains("mktemp"), failed.message)

    // The trailing slash on the parent is not doubled: the result starts with <dir>/made/p., and
    // it is a real folder.
    val made = connectionBuilder.createRemoteTemporaryDirectory(Platform.UNIX, "$dir/made/", "p.")
    assertTrue(made.startsWith("$dir/made/p.") && Files.isDirectory(Path.of(made)), made)
  }
}
