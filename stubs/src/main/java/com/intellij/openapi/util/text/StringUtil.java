// Stand-in for the IDE host: string helpers.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class StringUtil {
  private StringUtil() {
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static String join(String[] strings, String separator) {
    return String.join(separator, strings);
  }

  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static String notNullize(String s) {
    return s == null ? "" : s;
  }

  public static String decapitalize(String s) {
    if (isEmpty(s) || !Character.isUpperCase(s.charAt(0))) return s;
    // an acronym such as "SFTP" stays as it is
    if (s.length() > 1 && Character.isUpperCase(s.charAt(1))) return s;
    return Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  public static boolean containsIgnoreCase(String where, String what) {
    return where.toLowerCase().contains(what.toLowerCase());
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
