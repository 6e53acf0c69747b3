package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the tracked revisions in a map, saved in a file of its own under the settings folder.
 */
public abstract class DeploymentRevisionTrackerBase implements DeploymentRevisionTracker {
  @NotNull private final File myStorage;
  private Map<String, String> myMap;

  protected DeploymentRevisionTrackerBase(@NotNull Project project, @NotNull String name, @NotNull String path) {
    myStorage = new File(new File(PathManager.getConfigPath(), "deployment"), name + "." + Integer.toHexString(path.hashCode()));
  }

  protected synchronized void closeMap() {
    myMap = null;
  }

  protected synchronized void clearFiles() {
    myStorage.delete();
  }

  @Override
  public void dispose() {
    closeMap();
  }
}
