// Stand-in for the IDE host: joins parameters into one command line, quoting those with spaces.
package com.intellij.util.execution;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.stream.Collectors;

public final class ParametersListUtil {
  private ParametersListUtil() {
  }

  @NotNull
  public static String join(@NotNull List<String> parameters) {
    return parameters.stream()
      .map(p -> p.isEmpty() || p.matches(".*[\\s\"].*") ? "\"" + p.replace("\"", "\\\"") + "\"" : p)
      .collect(Collectors.joining(" "));
  }
}
