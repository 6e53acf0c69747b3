// Stand-in for the Python plug-in: the base of Python test run configurations (nothing beyond the
// Python run configuration is used here).
package com.jetbrains.python.testing;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
import com.jetbrains.python.run.AbstractPythonRunConfiguration;

public abstract class AbstractPythonTestRunConfiguration<T> extends AbstractPythonRunConfiguration<T> {
  protected AbstractPythonTestRunConfiguration(Project project, ConfigurationFactory factory) {
    super(project, factory);
  }
}
