// Stand-in for the IDE host: string helpers.
package com.intellij.openapi.util.text;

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
}
