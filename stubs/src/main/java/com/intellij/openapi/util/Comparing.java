// Stand-in for the IDE host: null-safe comparison.
package com.intellij.openapi.util;

import java.util.Objects;

public final class Comparing {
  private Comparing() {
  }

  public static boolean equal(Object o1, Object o2) {
    return Objects.equals(o1, o2);
  }
}
