// Stand-in for the IDE host: a local command line (program and parameters) started with ProcessBuilder.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeneralCommandLine {
  private String myExePath;
  private final List<String> myParameters = new ArrayList<>();

  public void setExePath(String exePath) {
    myExePath = exePath;
  }

  public void addParameter(String parameter) {
    myParameters.add(parameter);
  }

  public List<String> getCommandLineList() {
    List<String> result = new ArrayList<>();
    result.add(myExePath);
    result.addAll(myParameters);
    return result;
  }

  public String getCommandLineString() {
    return String.join(" ", getCommandLineList());
  }

  public Process createProcess() throws ExecutionException {
    try {
      return new ProcessBuilder(getCommandLineList()).start();
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot run " + getCommandLineString(), e);
    }
  }
}
