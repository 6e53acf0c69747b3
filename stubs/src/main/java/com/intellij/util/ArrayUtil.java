// Stand-in for the IDE host: array helpers.
package com.intellij.util;

import java.util.Collection;

public final class ArrayUtil {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  private ArrayUtil() {
  }

  public static String[] toStringArray(Collection<String> collection) {
    return collection.toArray(EMPTY_STRING_ARRAY);
  }
}
