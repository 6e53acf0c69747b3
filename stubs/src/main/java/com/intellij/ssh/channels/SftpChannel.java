// Stand-in for the IDE host's SSH library: an SFTP channel on its own session, handing on to JSch's
// ChannelSftp. Closing it ends the session.
package com.intellij.ssh.channels;

import com.intellij.ssh.RemoteFileObject;
import com.intellij.ssh.SshException;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import org.jetbrains.annotations.NotNull;

import java.io.Closeable;
import java.io.File;
import java.util.Vector;

public class SftpChannel implements Closeable {
  private final Session mySession;
  private final ChannelSftp myChannel;

  public SftpChannel(@NotNull Session session, @NotNull ChannelSftp channel) {
    mySession = session;
    myChannel = channel;
  }

  @NotNull
  public RemoteFileObject file(@NotNull String path) {
    return new RemoteFileObject(myChannel, path);
  }

  /**
   * Copies a local file, or a folder with all it holds, to the remote root plus the relative path ("/"
   * separated), making the folders on the way that are missing.
   */
  public void uploadFileOrDir(@NotNull File local, @NotNull String remoteRoot, @NotNull String relativePath) {
    String path = remoteRoot;
    String[] parts = relativePath.split("/");
    for (int i = 0; i < parts.length - 1; i++) {
      if (parts[i].isEmpty()) continue;
      path += "/" + parts[i];
      RemoteFileObject dir = file(path);
      if (!dir.exists()) dir.mkdir();
    }
    upload(local, remoteRoot + "/" + relativePath);
  }

  private void upload(@NotNull File local, @NotNull String remotePath) {
    if (local.isDirectory()) {
      RemoteFileObject dir = file(remotePath);
      if (!dir.exists()) dir.mkdir();
      File[] children = local.listFiles();
      if (children == null) return;
      for (File child : children) {
        upload(child, remotePath + "/" + child.getName());
      }
      return;
    }
    try {
      myChannel.put(local.getPath(), remotePath);
    }
    catch (SftpException e) {
      throw new SshException("Failed to upload " + local + " to " + remotePath + ": " + e.getMessage(), e);
    }
  }

  /** Copies a remote file to the local path, or a remote folder with all it holds into the local path as a folder. */
  public void downloadFileOrDir(@NotNull String remotePath, @NotNull String localPath) {
    File local = new File(localPath);
    try {
      if (file(remotePath).isDir()) {
        local.mkdirs();
        @SuppressWarnings("unchecked")
        Vector<ChannelSftp.LsEntry> entries = myChannel.ls(remotePath);
        for (ChannelSftp.LsEntry entry : entries) {
          String name = entry.getFilename();
          if (name.equals(".") || name.equals("..")) continue;
          downloadFileOrDir(remotePath + "/" + name, new File(local, name).getPath());
        }
      }
      else {
        local.getParentFile().mkdirs();
        myChannel.get(remotePath, localPath);
      }
    }
    catch (SftpException e) {
      throw new SshException("Failed to download " + remotePath + " to " + localPath + ": " + e.getMessage(), e);
    }
  }

  @Override
  public void close() {
    myChannel.disconnect();
    mySession.disconnect();
  }
}
