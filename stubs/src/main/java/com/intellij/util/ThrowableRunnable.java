// Stand-in for the IDE host: a piece of work that may throw.
package com.intellij.util;

public interface ThrowableRunnable<T extends Throwable> {
  void run() throws T;
}
