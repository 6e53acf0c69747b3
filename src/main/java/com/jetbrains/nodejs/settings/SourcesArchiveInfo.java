/*
 * Holds a Node.js source archive, the "unpacked-sources" directory its files go to, and whether
 * its layout has one top-level directory. The constructor requires an existing archive file and
 * source directory.
 */
package com.jetbrains.nodejs.settings;

import com.google.common.base.Preconditions;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SourcesArchiveInfo {
  private final File mySourcesTarGz;
  /**
   * Null means the layout is unknown, and the archive must then be scanned.
   */
  private final Boolean mySingleTopLevelDir;
  private final File myExtractToDir;

  SourcesArchiveInfo(@NotNull final File sourcesTarGz, @NotNull File nodeSrcDir, @Nullable final Boolean singleTopLevelDir) {
    Preconditions.checkArgument(sourcesTarGz.isFile());
    Preconditions.checkArgument(nodeSrcDir.isDirectory());
    mySourcesTarGz = sourcesTarGz;
    myExtractToDir = new File(nodeSrcDir, "unpacked-sources");
    // mkdir returns false when the directory already exists, so building this again reuses it.
    myExtractToDir.mkdir();
    mySingleTopLevelDir = singleTopLevelDir;
  }

  @NotNull
  public File getSourcesTarGz() {
    return mySourcesTarGz;
  }

  @Nullable
  public Boolean isSingleTopLevelDir() {
    return mySingleTopLevelDir;
  }

  @NotNull
  public File getExtractToDir() {
    return myExtractToDir;
  }
}
