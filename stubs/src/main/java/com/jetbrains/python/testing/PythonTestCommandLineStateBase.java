// Stand-in for the Python plug-in: the run state of a Python test run. Its command line is the
// configuration's interpreter, the subclass's helper script, then the subclass's test specs.
package com.jetbrains.python.testing;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.jetbrains.python.PythonHelper;
import com.jetbrains.python.run.AbstractPythonRunConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class PythonTestCommandLineStateBase implements RunProfileState {
  private final AbstractPythonRunConfiguration<?> myConfiguration;

  protected PythonTestCommandLineStateBase(AbstractPythonRunConfiguration<?> configuration, ExecutionEnvironment environment) {
    myConfiguration = configuration;
  }

  protected abstract PythonHelper getRunner();

  protected abstract List<String> getTestSpecs();

  public GeneralCommandLine generateCommandLine() {
    List<String> command = new ArrayList<>();
    command.add(myConfiguration.getInterpreterPath());
    command.add(getRunner().getScriptPath());
    command.addAll(getTestSpecs());
    return new GeneralCommandLine(command);
  }
}
