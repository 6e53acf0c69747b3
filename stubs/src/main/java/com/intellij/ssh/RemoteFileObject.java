// Stand-in for the IDE host's SSH library: a path on the remote host, looked at through an SFTP channel.
package com.intellij.ssh;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps one path on an SFTP channel. exists and isDir stat it, treating no-such-file as absent and
 * raising other SFTP errors as SshException. name drops one trailing slash, so "/a/b/" gives "b".
 */
public class RemoteFileObject {
  private final ChannelSftp myChannel;
  private final String myPath;

  public RemoteFileObject(@NotNull ChannelSftp channel, @NotNull String path) {
    myChannel = channel;
    myPath = path;
  }

  public boolean exists() {
    return stat() != null;
  }

  public boolean isDir() {
    SftpATTRS attrs = stat();
    return attrs != null && attrs.isDir();
  }

  /** The last part of the path. */
  @NotNull
  public String name() {
    String path = myPath.endsWith("/") && myPath.length() > 1 ? myPath.substring(0, myPath.length() - 1) : myPath;
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public void mkdir() {
    try {
      myChannel.mkdir(myPath);
    }
    catch (SftpException e) {
      throw new SshException("Failed to create directory " + myPath + ": " + e.getMessage(), e);
    }
  }

  @Nullable
  private SftpATTRS stat() {
    try {
      return myChannel.stat(myPath);
    }
    catch (SftpException e) {
      if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) return null;
      throw new SshException("Failed to read " + myPath + ": " + e.getMessage(), e);
    }
  }
}
