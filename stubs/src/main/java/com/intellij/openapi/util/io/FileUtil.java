// Stand-in for the IDE host: helpers over java.io files.
package com.intellij.openapi.util.io;

import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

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

  /** A new folder in the system temp folder; with deleteOnExit it is removed with its content when the JVM ends. */
  @NotNull
  public static File createTempDirectory(@NotNull String prefix, @Nullable String suffix, boolean deleteOnExit) throws IOException {
    Path dir = Files.createTempDirectory(prefix + (suffix == null ? "" : suffix));
    if (deleteOnExit) {
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try (Stream<Path> paths = Files.walk(dir)) {
          paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        catch (IOException ignored) {
        }
      }));
    }
    return dir.toFile();
  }

  @NotNull
  public static String toSystemDependentName(@NotNull String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }
}
