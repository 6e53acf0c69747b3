// Stand-in for the IDE host: a command line (program and parameters) to run.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class GeneralCommandLine {
  private String myExePath;
  private final List<String> myParameters = new ArrayList<>();

  public GeneralCommandLine(@NotNull List<String> command) {
    if (!command.isEmpty()) {
      myExePath = command.get(0);
      myParameters.addAll(command.subList(1, command.size()));
    }
  }

  /** The program followed by its parameters. */
  @NotNull
  public List<String> getCommandLineList() {
    List<String> result = new ArrayList<>();
    if (myExePath != null) result.add(myExePath);
    result.addAll(myParameters);
    return result;
  }
}
