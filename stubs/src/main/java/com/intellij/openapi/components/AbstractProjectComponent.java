// Stand-in for the IDE host: the base of a project component, made by the host when the project opens.
package com.intellij.openapi.components;

import com.intellij.openapi.project.Project;

public abstract class AbstractProjectComponent {
  protected AbstractProjectComponent(Project project) {
  }
}
