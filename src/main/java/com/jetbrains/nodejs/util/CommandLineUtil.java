/*
 * Runs an external command to completion and collects what it prints to standard output, read as
 * UTF-8 lines.
 */
package com.jetbrains.nodejs.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CommandLineUtil {
  private CommandLineUtil() {
  }

  /**
   * Runs the command, waits for it to end and returns the lines it printed to stdout.
   */
  @NotNull
  public static List<String> executeAndGetStdout(@NotNull GeneralCommandLine commandLine)
    throws ExecutionException, IOException, InterruptedException {
    final Process process = commandLine.createProcess();
    // Closing stdin first gives the child an end of input, so a command that reads input does not
    // wait for it.
    process.getOutputStream().close();
    final List<String> lines = new ArrayList<String>();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    }
    finally {
      // Stdout is read to its end before waitFor, so the child cannot stall on a full output pipe
      // while this thread waits.
      reader.close();
    }
    // The exit code is ignored, so a failing command still returns whatever lines it printed.
    process.waitFor();
    return lines;
  }
}
