// Stand-in for the IDE host: helpers over java.io files.
package com.intellij.openapi.util.io;

import com.intellij.util.Processor;

import java.io.File;

public final class FileUtil {
  private static final File[] EMPTY_FILE_ARRAY = new File[0];

  private FileUtil() {
  }

  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }

  public static File[] notNullize(File[] files) {
    return files == null ? EMPTY_FILE_ARRAY : files;
  }

  /** Deletes the file or the folder with all it holds; true when nothing is left. */
  public static boolean delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    return file.delete() || !file.exists();
  }

  /** Hands the root and everything under it to the processor, until it returns false. */
  public static boolean processFilesRecursively(File root, Processor<File> processor) {
    if (!processor.process(root)) return false;
    File[] children = root.listFiles();
    if (children != null) {
      for (File child : children) {
        if (!processFilesRecursively(child, processor)) return false;
      }
    }
    return true;
  }
}
