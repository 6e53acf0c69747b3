/*
 * Holds one Node path string per project, obtained as a project service.
 */
package com.jetbrains.nodejs;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * The project's Node.js settings, a project service.
 */
public class NodeJSSupportSettings {
  private String myNodePath = "";

  @NotNull
  public static NodeJSSupportSettings getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NodeJSSupportSettings.class);
  }

  @NotNull
  public String getNodePath() {
    return myNodePath;
  }

  public void setNodePath(@NotNull String nodePath) {
    myNodePath = nodePath;
  }
}
