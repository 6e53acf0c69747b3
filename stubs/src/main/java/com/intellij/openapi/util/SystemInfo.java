// Stand-in for the IDE host: facts about the machine.
package com.intellij.openapi.util;

public final class SystemInfo {
  private static final String OS = System.getProperty("os.name").toLowerCase();
  public static final boolean isFileSystemCaseSensitive = !OS.startsWith("windows") && !OS.startsWith("mac");

  private SystemInfo() {
  }
}
