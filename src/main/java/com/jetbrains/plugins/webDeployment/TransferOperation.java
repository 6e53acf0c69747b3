/*
 * Pairs one local file or folder with its server path and carries out the upload through an
 * ExecutionContext. execute writes the item to the server, and putBaseRevision then reads the
 * server file back to record what was uploaded. Both look the remote file up again from the
 * context, so putBaseRevision must run after execute for the recorded timestamp to be the
 * upload's. areTimestampsEqual compares two times within a tolerance.
 */
package com.jetbrains.plugins.webDeployment;

import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;

/**
 * One upload: a local file to its server path, or a local folder made on the server.
 */
public class TransferOperation {
  /**
   * Whether this is a file or a folder is never stored; execute and toString ask the disk each
   * time.
   */
  @NotNull private final File myLocal;
  @NotNull private final WebServerConfig.RemotePath myRemote;

  public TransferOperation(@NotNull File local, @NotNull WebServerConfig.RemotePath remote) {
    myLocal = local;
    myRemote = remote;
  }

  @NotNull
  public File getLocal() {
    return myLocal;
  }

  @NotNull
  public WebServerConfig.RemotePath getRemote() {
    return myRemote;
  }

  public void execute(@NotNull ExecutionContext context, boolean reportAffected) throws IOException {
    // The same lookup serves both branches: a folder is created on the server, and a file has its
    // bytes streamed into it.
    FileObject remote = context.findRemoteFile(myRemote, false);
    if (myLocal.isDirectory()) {
      remote.createFolder();
    }
    else {
      // the output stream makes the missing parent folders
      try (InputStream in = Files.newInputStream(myLocal.toPath()); OutputStream out = remote.getContent().getOutputStream()) {
        in.transferTo(out);
      }
    }
    // When the caller asks for it, the remote name is recorded in the context as an affected root.
    if (reportAffected) {
      context.addAffectedRoot(remote.getName(), true);
    }
  }

  /**
   * Equal within the accuracy, in milliseconds.
   */
  public static boolean areTimestampsEqual(long timestamp1, long timestamp2, double accuracy) {
    // For example, 1000 and 1500 with accuracy 1000 differ by 500 and count as equal, while
    // accuracy 400 would not.
    return Math.abs(timestamp1 - timestamp2) <= accuracy;
  }

  /**
   * Remembers the uploaded file as its base revision: the local content with the server's timestamp.
   */
  public void putBaseRevision(@NotNull ExecutionContext context, @NotNull DeploymentRevisionTracker tracker) throws IOException {
    FileObject remote = context.findRemoteFile(myRemote, false);
    // The refresh drops cached details, so the timestamp read next is the server's time after the
    // upload.
    remote.refresh();
    long timestamp = FileTransferUtil.getLastModifiedTime(remote.getContent(), true);
    byte[] content = Files.readAllBytes(myLocal.toPath());
    // Files longer than MAX_FILE_SIZE bytes get no base revision; the bytes are read before the
    // check.
    if (content.length <= DeploymentRevisionTrackerBase.MAX_FILE_SIZE) {
      // The key is the local path with '/' separators, the server is passed as a clone of the
      // context's config, and the supplier returns the timestamp and bytes captured above.
      tracker.putBaseRevision(myLocal.getPath().replace(File.separatorChar, '/'), context.getServer().clone(),
                              () -> new DeploymentRevisionTracker.Revision(timestamp, content));
    }
  }

  @Override
  public String toString() {
    // The message key depends on whether the local item is a folder, and the local path is shown
    // with '/' separators.
    return WDBundle.message(myLocal.isDirectory() ? "transfer.folder" : "transfer.file",
                            myLocal.getPath().replace(File.separatorChar, '/'), myRemote.path);
  }
}
