// Stand-in for the IDE host: a module of a project, with its own registry of services.
package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;

public interface Module extends ComponentManager {
  String getName();

  Project getProject();
}
