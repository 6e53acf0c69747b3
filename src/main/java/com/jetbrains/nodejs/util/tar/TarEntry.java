package com.jetbrains.nodejs.util.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import org.jetbrains.annotations.NotNull;

/**
 * One entry of a tar archive, read by Commons Compress.
 */
public class TarEntry {
  private final TarArchiveEntry myEntry;

  TarEntry(@NotNull TarArchiveEntry entry) {
    myEntry = entry;
  }

  @NotNull
  public String getName() {
    return myEntry.getName();
  }

  public boolean isDirectory() {
    return myEntry.isDirectory();
  }
}
