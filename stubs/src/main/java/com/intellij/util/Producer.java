// Stand-in for the IDE host: gives a value on demand.
package com.intellij.util;

public interface Producer<T> {
  T produce();
}
