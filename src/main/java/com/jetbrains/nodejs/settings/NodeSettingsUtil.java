package com.jetbrains.nodejs.settings;

import org.jetbrains.annotations.NotNull;

public class NodeSettingsUtil {
  private static final String CORE_LIBRARY_NAME_PREFIX = "Node.js ";
  private static final String CORE_LIBRARY_NAME_SUFFIX = " Core Library";

  private NodeSettingsUtil() {
  }

  /**
   * The name of the JavaScript library that holds the core modules of the given Node.js version.
   */
  @NotNull
  public static String getCoreLibraryName(@NotNull String nodeVersion) {
    return CORE_LIBRARY_NAME_PREFIX + nodeVersion + CORE_LIBRARY_NAME_SUFFIX;
  }

  /**
   * True for a name given by {@link #getCoreLibraryName}, whatever the version.
   */
  static boolean isCoreLibraryName(@NotNull String libraryName) {
    return libraryName.length() > CORE_LIBRARY_NAME_PREFIX.length() + CORE_LIBRARY_NAME_SUFFIX.length() &&
           libraryName.startsWith(CORE_LIBRARY_NAME_PREFIX) &&
           libraryName.endsWith(CORE_LIBRARY_NAME_SUFFIX);
  }
}
