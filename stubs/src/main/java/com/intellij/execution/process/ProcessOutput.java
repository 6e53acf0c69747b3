// Stand-in for the IDE host: what a finished process printed and its exit code.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public class ProcessOutput {
  private final String myStdout;
  private final int myExitCode;

  public ProcessOutput(@NotNull String stdout, @NotNull String stderr, int exitCode, boolean timeout, boolean cancelled) {
    myStdout = stdout;
    myExitCode = exitCode;
  }

  @NotNull
  public String getStdout() {
    return myStdout;
  }

  public int getExitCode() {
    return myExitCode;
  }
}
