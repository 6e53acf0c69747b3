// Stand-in for the IDE host: a computation with a result.
package com.intellij.openapi.util;

public interface Computable<T> {
  T compute();
}
