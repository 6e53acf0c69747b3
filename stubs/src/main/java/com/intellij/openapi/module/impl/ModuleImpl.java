// Stand-in for the IDE host: a named module of a project; its services come from its own registry.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

public class ModuleImpl extends ComponentManagerImpl implements Module {
  private final String myName;
  private final Project myProject;

  public ModuleImpl(String name, Project project) {
    myName = name;
    myProject = project;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public Project getProject() {
    return myProject;
  }
}
