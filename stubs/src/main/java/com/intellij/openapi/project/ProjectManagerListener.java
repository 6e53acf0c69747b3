// Stand-in for the IDE host: hears about projects opening and closing.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
  default boolean canCloseProject(Project project) {
    return true;
  }
}
