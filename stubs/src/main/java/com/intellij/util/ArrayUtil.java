// Stand-in for the IDE host: shared empty arrays.
package com.intellij.util;

public final class ArrayUtil {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  private ArrayUtil() {
  }
}
