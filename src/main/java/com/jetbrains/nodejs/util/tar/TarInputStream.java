package com.jetbrains.nodejs.util.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a tar archive entry by entry; Commons Compress does the reading.
 */
public class TarInputStream implements Closeable {
  private final TarArchiveInputStream myStream;

  public TarInputStream(@NotNull InputStream in) {
    myStream = new TarArchiveInputStream(in);
  }

  /**
   * Returns null after the last entry.
   */
  @Nullable
  public TarEntry getNextEntry() throws IOException {
    final TarArchiveEntry entry = myStream.getNextEntry();
    return entry == null ? null : new TarEntry(entry);
  }

  /**
   * Copies the content of the current entry.
   */
  public void copyEntryContents(@NotNull OutputStream out) throws IOException {
    myStream.transferTo(out);
  }

  @Override
  public void close() throws IOException {
    myStream.close();
  }
}
