// Stand-in for the IDE host: a file of the virtual file system, here a plain java.io file.
package com.intellij.openapi.vfs;

import java.io.File;

public class VirtualFile {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  private final File myFile;

  public VirtualFile(File file) {
    myFile = file.getAbsoluteFile();
  }

  public String getName() {
    return myFile.getName();
  }

  /** The path with '/' separators. */
  public String getPath() {
    return myFile.getPath().replace(File.separatorChar, '/');
  }

  public boolean isDirectory() {
    return myFile.isDirectory();
  }

  /** Always true here: every file is a java.io file. */
  public boolean isInLocalFileSystem() {
    return true;
  }

  public boolean isValid() {
    return myFile.exists();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile && ((VirtualFile)o).myFile.equals(myFile);
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }

  @Override
  public String toString() {
    return "file://" + getPath();
  }
}
