// Stand-in for the IDE host: string helpers.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class StringUtil {
  private StringUtil() {
  }

  /** Drops the characters at both ends that the filter does not accept. */
  @NotNull
  public static String trim(@NotNull String s, @NotNull CharFilter filter) {
    int start = 0;
    int end = s.length();
    while (start < end && !filter.accept(s.charAt(start))) start++;
    while (end > start && !filter.accept(s.charAt(end - 1))) end--;
    return s.substring(start, end);
  }

  /** Drops one trailing occurrence of the character. */
  @NotNull
  public static String trimEnd(@NotNull String s, char suffix) {
    return !s.isEmpty() && s.charAt(s.length() - 1) == suffix ? s.substring(0, s.length() - 1) : s;
  }
}
