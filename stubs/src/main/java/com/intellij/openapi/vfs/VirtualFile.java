// Stand-in for the IDE host: a file of the virtual file system, here a plain java.io file.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualFile {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  private static final Map<File, UserDataHolderBase> ourUserData = new ConcurrentHashMap<>();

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

  public boolean isValid() {
    return myFile.exists();
  }

  public String getPresentableName() {
    return getName();
  }

  public boolean isInLocalFileSystem() {
    return true;
  }

  /** User data belongs to the file, whichever instance stands for it. */
  public <T> T getUserData(Key<T> key) {
    return ourUserData.computeIfAbsent(myFile, f -> new UserDataHolderBase()).getUserData(key);
  }

  public <T> void putUserData(Key<T> key, T value) {
    ourUserData.computeIfAbsent(myFile, f -> new UserDataHolderBase()).putUserData(key, value);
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
