// Stand-in for the IDE host: path helpers that work on paths as strings.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class PathUtilRt {
  private PathUtilRt() {
  }

  /** The path up to its last separator: "/a/b" gives "/a", "/a" and "a" give "". */
  @NotNull
  public static String getParentPath(@NotNull String path) {
    int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return index < 0 ? "" : path.substring(0, index);
  }
}
