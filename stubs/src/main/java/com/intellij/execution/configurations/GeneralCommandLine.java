// Stand-in for the IDE host: a program, its parameters, extra environment variables and working
// directory; createProcess starts it with ProcessBuilder (the extra variables on top of this process's).
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
  private final List<String> myCommand = new ArrayList<>();
  private final Map<String, String> myEnvironment = new LinkedHashMap<>();
  private File myWorkDirectory;

  public GeneralCommandLine() {
  }

  public GeneralCommandLine(List<String> command) {
    myCommand.addAll(command);
  }

  public void setExePath(String exePath) {
    if (myCommand.isEmpty()) myCommand.add(exePath);
    else myCommand.set(0, exePath);
  }

  public void addParameter(String parameter) {
    myCommand.add(parameter);
  }

  public List<String> getCommand() {
    return myCommand;
  }

  /**
   * Joins the parts unquoted, unlike IntelliJ's GeneralCommandLine, which quotes parameters that
   * hold spaces.
   */
  public String getCommandLineString() {
    return String.join(" ", myCommand);
  }

  public Map<String, String> getEnvironment() {
    return myEnvironment;
  }

  public File getWorkDirectory() {
    return myWorkDirectory;
  }

  public void setWorkDirectory(String path) {
    myWorkDirectory = path == null ? null : new File(path);
  }

  public Process createProcess() throws ExecutionException {
    // Always merges error output into standard output, which IntelliJ's class does only when
    // asked.
    ProcessBuilder builder = new ProcessBuilder(myCommand).directory(myWorkDirectory).redirectErrorStream(true);
    builder.environment().putAll(myEnvironment);
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
  }
}
