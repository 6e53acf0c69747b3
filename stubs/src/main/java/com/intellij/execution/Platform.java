// Stand-in for the IDE host: the operating system family of a run target, with its file separator.
package com.intellij.execution;

public enum Platform {
  UNIX('/'),
  WINDOWS('\\');

  public final char fileSeparator;

  Platform(char fileSeparator) {
    this.fileSeparator = fileSeparator;
  }
}
