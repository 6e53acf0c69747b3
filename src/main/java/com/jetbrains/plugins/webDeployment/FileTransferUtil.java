package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileTransferUtil {
  private FileTransferUtil() {
  }

  /**
   * Reads the whole file, stopping when the progress is cancelled.
   */
  @NotNull
  public static byte[] getContent(@NotNull FileObject file, @Nullable ProgressIndicator pi) throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    try (InputStream in = file.getContent().getInputStream()) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) >= 0; ) {
        if (pi != null) pi.checkCanceled();
        result.write(buffer, 0, n);
      }
    }
    return result.toByteArray();
  }

  /**
   * The file's timestamp. Commons VFS reads one kind of timestamp, so an accurate one is the same.
   */
  public static long getLastModifiedTime(@NotNull FileContent content, boolean accurate) throws FileSystemException {
    return content.getLastModifiedTime();
  }
}
