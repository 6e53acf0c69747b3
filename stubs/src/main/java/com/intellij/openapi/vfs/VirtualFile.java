// Stand-in for the IDE host: a file of the local file system, a java.io.File underneath.
package com.intellij.openapi.vfs;

import java.io.File;

public class VirtualFile {
  private final File myFile;

  public VirtualFile(File file) {
    myFile = file.getAbsoluteFile();
  }

  public String getPath() {
    return myFile.getPath().replace(File.separatorChar, '/');
  }

  public String getName() {
    return myFile.getName();
  }

  public boolean isValid() {
    return myFile.exists();
  }

  public boolean isDirectory() {
    return myFile.isDirectory();
  }

  public VirtualFile getParent() {
    File parent = myFile.getParentFile();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFile[] getChildren() {
    File[] files = myFile.listFiles();
    if (files == null) return new VirtualFile[0];
    VirtualFile[] result = new VirtualFile[files.length];
    for (int i = 0; i < files.length; i++) result[i] = new VirtualFile(files[i]);
    return result;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile && myFile.equals(((VirtualFile)o).myFile);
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
