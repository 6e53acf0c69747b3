// Stand-in for the IDE host's SSH library: a command running on the remote host, as a Process. What it
// prints is kept in memory until read, so it can still be read once it has ended or been destroyed.
package com.intellij.ssh.process

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.Session
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

class SshExecProcess(private val session: Session, private val channel: ChannelExec, connectTimeoutMs: Int) : Process() {
  private val stdout = Pipe()
  private val stderr = Pipe()
  private val stdin: OutputStream = channel.outputStream
  @Volatile
  private var destroyed = false

  init {
    channel.setOutputStream(stdout)
    channel.setErrStream(stderr)
    channel.connect(connectTimeoutMs)
  }

  override fun getOutputStream(): OutputStream = stdin

  override fun getInputStream(): InputStream = stdout.input

  override fun getErrorStream(): InputStream = stderr.input

  override fun isAlive(): Boolean {
    if (finished()) {
      session.disconnect()
      return false
    }
    return true
  }

  private fun finished() = destroyed || channel.isClosed

  override fun waitFor(): Int {
    while (isAlive) Thread.sleep(10)
    return exitValue()
  }

  override fun waitFor(timeout: Long, unit: TimeUnit): Boolean {
    val deadline = System.nanoTime() + unit.toNanos(timeout)
    while (isAlive) {
      if (System.nanoTime() >= deadline) return false
      Thread.sleep(10)
    }
    return true
  }

  /** The command's exit code; -1 when it was destroyed before it ended. */
  override fun exitValue(): Int {
    if (isAlive) throw IllegalThreadStateException("process hasn't exited")
    return channel.exitStatus
  }

  override fun destroy() {
    destroyed = true
    channel.disconnect()
    session.disconnect()
  }

  /** What JSch writes for one stream; reading waits for more until the process is no longer alive. */
  private inner class Pipe : OutputStream() {
    private val lock = Object()
    private val chunks = ArrayDeque<ByteArray>()
    private var offset = 0

    val input: InputStream = object : InputStream() {
      override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
      }

      override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        synchronized(lock) {
          while (chunks.isEmpty()) {
            if (finished()) return -1
            (lock as java.lang.Object).wait(10)
          }
          val chunk = chunks.first()
          val count = minOf(len, chunk.size - offset)
          System.arraycopy(chunk, offset, b, off, count)
          offset += count
          if (offset == chunk.size) {
            chunks.removeFirst()
            offset = 0
          }
          return count
        }
      }

      override fun available(): Int = synchronized(lock) { chunks.sumOf { it.size } - offset }
    }

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
      synchronized(lock) {
        chunks.addLast(b.copyOfRange(off, off + len))
        (lock as java.lang.Object).notifyAll()
      }
    }
  }
}
