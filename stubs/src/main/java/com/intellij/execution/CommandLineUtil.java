// Stand-in for the IDE host: quoting of command-line arguments for a POSIX shell.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public final class CommandLineUtil {
  private CommandLineUtil() {
  }

  /**
   * Puts an argument in single quotes when it holds characters that would split it or quote it in a POSIX
   * shell (whitespace, quotes, backslashes, operators, `$` and braces).
   */
  @NotNull
  public static String posixQuote(@NotNull String argument) {
    if (!argument.isEmpty() && argument.matches("[\\w/.,:=@%+~-]+")) {
      return argument;
    }
    return "'" + argument.replace("'", "'\\''") + "'";
  }
}
