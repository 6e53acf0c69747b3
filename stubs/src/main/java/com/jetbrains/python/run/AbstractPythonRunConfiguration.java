// Stand-in for the Python plug-in: the base of Python run configurations. Holds the project, the
// interpreter and the working directory, writes them to XML and reads them back, and is cloned
// field by field. Subclasses give the settings editor and the run state.
package com.jetbrains.python.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.WriteExternalException;
import org.jdom.Element;

public abstract class AbstractPythonRunConfiguration<T> implements Cloneable {
  private static final String INTERPRETER_PATH = "INTERPRETER_PATH";
  private static final String WORKING_DIRECTORY = "WORKING_DIRECTORY";
  private final Project myProject;
  private String myInterpreterPath = "";
  private String myWorkingDirectory = "";

  protected AbstractPythonRunConfiguration(Project project, ConfigurationFactory factory) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public String getInterpreterPath() {
    return myInterpreterPath;
  }

  public void setInterpreterPath(String interpreterPath) {
    myInterpreterPath = interpreterPath;
  }

  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  public void setWorkingDirectory(String workingDirectory) {
    myWorkingDirectory = workingDirectory;
  }

  /** The working directory, or the project's base path when none is set. */
  public String getWorkingDirectorySafe() {
    return myWorkingDirectory == null || myWorkingDirectory.isEmpty() ? myProject.getBasePath() : myWorkingDirectory;
  }

  public void writeExternal(Element element) throws WriteExternalException {
    JDOMExternalizerUtil.writeField(element, INTERPRETER_PATH, myInterpreterPath);
    JDOMExternalizerUtil.writeField(element, WORKING_DIRECTORY, myWorkingDirectory);
  }

  public void readExternal(Element element) throws InvalidDataException {
    myInterpreterPath = JDOMExternalizerUtil.readField(element, INTERPRETER_PATH, "");
    myWorkingDirectory = JDOMExternalizerUtil.readField(element, WORKING_DIRECTORY, "");
  }

  protected abstract SettingsEditor<T> createConfigurationEditor();

  public SettingsEditor<T> getConfigurationEditor() {
    return createConfigurationEditor();
  }

  public abstract RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException;

  @Override
  public AbstractPythonRunConfiguration<T> clone() {
    try {
      return (AbstractPythonRunConfiguration<T>)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
