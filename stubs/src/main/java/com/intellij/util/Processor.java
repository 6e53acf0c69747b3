// Stand-in for the IDE host: a callback over items; returning false stops the walk.
package com.intellij.util;

public interface Processor<T> {
  boolean process(T t);
}
